/*
 * Declares the client's operations and the two kinds of settings a client is built from. One is a
 * server URL with token and password; the other is a URL alone, used for trading a one-time token.
 * The tests expect each operation to demand the matching kind.
 */
package com.intellij.cwm.rpc.client

import com.jetbrains.codeWithMe.model.ClientCall
import com.jetbrains.codeWithMe.model.ClientCallResult
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.OneTimeTokenExchange
import com.jetbrains.codeWithMe.model.TransportType
import java.io.IOException
import java.net.URI

internal interface TransportClient {
    fun getUri(): URI
    fun connect(transport: TransportType, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)
    fun disconnect(transport: TransportType, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String,
                   disconnectedClientMoniker: String?, disconnectedUserSubject: String?)
    fun sendRequest(request: ClientRequest): ClientResponse
    fun sendCall(request: ClientCall): ClientCallResult
    fun reconnect()
    fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenExchange
}

/**
 * Because this class is sealed, exhaustive when expressions over it stop compiling once a new
 * subclass is added, until they cover it.
 */
internal sealed class ConnectionSource(val serverUrl: String)

internal class CredentialsConnectionSource(serverUrl: String, val token: String, val password: String) : ConnectionSource(serverUrl)

internal class OneTimeTokenConnectionSource(serverUrl: String) : ConnectionSource(serverUrl)

/** The reply that carries nothing: the server answers `{}`. */
internal class EmptyResponse

/** The server has no such endpoint (404). */
internal class EndpointNotFoundException(message: String, cause: Throwable) : IOException(message, cause)
