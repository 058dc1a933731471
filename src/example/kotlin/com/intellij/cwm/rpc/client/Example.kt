/*
 * Runs the client from the command line. It can first trade a one-time token for credentials. It
 * then connects two client ids, sends a call from "first" to "second", fetches what waits for
 * "second", reconnects and disconnects both.
 */
package com.intellij.cwm.rpc.client

import com.jetbrains.codeWithMe.model.ClientCall
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.TransportType

/** Arguments: `<serverUrl> <token> <password> [oneTimeToken]`. */
fun main(args: Array<String>) {
    // Fewer than three arguments throw here, because destructuring an array reads indexes 0 to 2.
    val (serverUrl, token, password) = args
    // The exchange uses its own one-time-token client, and its result is only printed.
    args.getOrNull(3)?.let {
        println("exchanged: " + HttpTransportClient(OneTimeTokenConnectionSource(serverUrl)).exchangeOneTimeToken(it))
    }
    val client = HttpTransportClient(CredentialsConnectionSource(serverUrl, token, password))
    println("uri: " + client.getUri())
    val start = System.currentTimeMillis()
    client.connect(TransportType.Http, "first", null, null)
    client.connect(TransportType.Http, "second", "second-laptop", "alice")
    println("connected first and second")
    println("call: " + client.sendCall(ClientCall("first", "second", "hello")))
    println("request: " + client.sendRequest(ClientRequest("second")))
    client.reconnect()
    println("reconnected")
    // Both disconnects report this single span, measured from before the first connect.
    val connectionTimeMs = System.currentTimeMillis() - start
    client.disconnect(TransportType.Http, connectionTimeMs, "done", "first", null, null)
    client.disconnect(TransportType.Http, connectionTimeMs, "done", "second", "second-laptop", "alice")
    println("disconnected first and second")
}
