/*
 * Defines the JSON bodies exchanged with the server, which Jackson maps through each data class's
 * constructor. The full connect, disconnect and reconnect requests carry token and password. The
 * Basic ones carry only the transport and client id, plus time and reason for a disconnect.
 */
package com.jetbrains.codeWithMe.model

enum class TransportType { Http }

/**
 * Serialized as an object, so ClientIdentity("alice") is written as {"id":"alice"} and a missing
 * identity as null.
 */
data class ClientIdentity(val id: String)

data class ConnectRequest(val token: String, val password: String, val transport: TransportType, val connectionClientId: String,
                          val connectedClientMoniker: ClientIdentity?, val connectedUserSubject: ClientIdentity?)

data class BasicConnectRequest(val transport: TransportType, val connectionClientId: String)

data class DisconnectRequest(val token: String, val password: String, val transport: TransportType, val connectionTimeMs: Long,
                             val disconnectReason: String, val connectionClientId: String,
                             val disconnectedClientMoniker: ClientIdentity?, val disconnectedUserSubject: ClientIdentity?)

data class BasicDisconnectRequest(val transport: TransportType, val connectionTimeMs: Long, val disconnectReason: String,
                                  val connectionClientId: String)

data class ReconnectRequest(val token: String, val password: String)

/** The credentials a one-time token is exchanged for. */
data class OneTimeTokenExchange(val token: String, val password: String)

/** One connected client calls another through the server. */
data class ClientCall(val connectionClientId: String, val targetClientId: String, val data: String)

/**
 * The tests expect false when the target id is not connected, for example after it has
 * disconnected.
 */
data class ClientCallResult(val delivered: Boolean)

/** A connected client asks for the calls waiting for it. */
data class ClientRequest(val connectionClientId: String)

data class ClientResponse(val calls: List<ClientCall>)
