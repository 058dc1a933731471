/*
 * Binds each request type to an endpoint path. Every message resolves its relative path against
 * the server URI, so one base URI serves all endpoints. The Basic variants name the endpoints that
 * carry no credentials.
 */
package com.intellij.cwm.rpc.client.messages

import com.jetbrains.codeWithMe.model.BasicConnectRequest
import com.jetbrains.codeWithMe.model.BasicDisconnectRequest
import com.jetbrains.codeWithMe.model.ClientCall
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ConnectRequest
import com.jetbrains.codeWithMe.model.DisconnectRequest
import com.jetbrains.codeWithMe.model.ReconnectRequest
import java.net.URI

/** A request and the URI, under the server's, that it is posted to. */
internal open class HttpMessage(serverUri: URI, path: String, val request: Any) {
    /**
     * This uses standard URI resolution. A base ending in /api/ keeps that segment and gives
     * …/api/connect. A base ending in /api drops its last segment and gives …/connect, so the
     * trailing slash matters.
     */
    val uri: URI = serverUri.resolve(path)
}

internal class ConnectMessage(serverUri: URI, request: ConnectRequest) : HttpMessage(serverUri, "connect", request)
internal class BasicConnectMessage(serverUri: URI, request: BasicConnectRequest) : HttpMessage(serverUri, "connect/basic", request)
internal class DisconnectMessage(serverUri: URI, request: DisconnectRequest) : HttpMessage(serverUri, "disconnect", request)
internal class BasicDisconnectMessage(serverUri: URI, request: BasicDisconnectRequest) : HttpMessage(serverUri, "disconnect/basic", request)
internal class ReconnectMessage(serverUri: URI, request: ReconnectRequest) : HttpMessage(serverUri, "reconnect", request)
/**
 * The body is the bare token string, so it is posted as a quoted JSON string rather than an
 * object.
 */
internal class OneTimeTokenMessage(serverUri: URI, oneTimeToken: String) : HttpMessage(serverUri, "one-time-token", oneTimeToken)
internal class ClientRequestMessage(serverUri: URI, request: ClientRequest) : HttpMessage(serverUri, "request", request)
internal class ClientCallMessage(serverUri: URI, request: ClientCall) : HttpMessage(serverUri, "call", request)
