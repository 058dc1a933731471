/*
 * Runs the client against a local SessionServer in each test. Each server binds port 0, so the
 * system picks a free port, and each is stopped after its test. Calls sent from client "a" act as
 * probes: a delivered call shows that its target is connected. The cases cover credential checks,
 * disconnects, fallback to the Basic endpoints on an older server, one-shot delivery of queued
 * calls, reuse of a one-time token and the wrong kind of connection source.
 */
package com.intellij.cwm.rpc.client

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientCall
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.OneTimeTokenExchange
import com.jetbrains.codeWithMe.model.TransportType.Http
import stubs.SessionServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HttpTransportClientTest {
    /**
     * Every server made by serve is kept here, so stop shuts each one down even when a test fails.
     */
    private val servers = mutableListOf<SessionServer>()

    private fun serve(older: Boolean = false) = SessionServer(0, "token", "secret", "once", older).also { servers += it }

    private fun client(server: SessionServer, password: String = "secret") =
        HttpTransportClient(CredentialsConnectionSource("http://127.0.0.1:${server.port}/", "token", password))

    /**
     * This gives a meaningful answer only once "a" is connected, because SessionServer answers 403
     * to calls from an unconnected sender.
     */
    private fun HttpTransportClient.delivered(target: String) = sendCall(ClientCall("a", target, "hi")).delivered

    @AfterTest
    fun stop() = servers.forEach { it.stop() }

    @Test
    fun connectConnectsOnlyWithTheRightCredentials() {
        val server = serve()
        val client = client(server)
        client.connect(Http, "a", "laptop", "alice")
        client(server, "wrong").connect(Http, "b", null, null)
        assertTrue(client.delivered("a"))
        // With the wrong password, "b" is expected never to be connected, so the call to it is not
        // delivered.
        assertFalse(client.delivered("b"))
    }

    @Test
    fun disconnectStopsDelivery() {
        val client = client(serve())
        client.connect(Http, "a", null, null)
        client.connect(Http, "b", null, null)
        client.disconnect(Http, 10, "done", "b", "laptop", "alice")
        assertFalse(client.delivered("b"))
    }

    @Test
    fun olderServerTakesTheBasicEndpoints() {
        val client = client(serve(older = true))
        client.connect(Http, "a", null, null)
        client.connect(Http, "b", null, null)
        // On an older server, connect and disconnect are expected to succeed through the Basic
        // endpoints. Reconnect has no Basic form, so the server's 404 surfaces as
        // EndpointNotFoundException.
        assertTrue(client.delivered("b"))
        client.disconnect(Http, 10, "done", "b", null, null)
        assertFalse(client.delivered("b"))
        assertFailsWith<EndpointNotFoundException> { client.reconnect() }
    }

    @Test
    fun callArrivesOnceThroughRequest() {
        val client = client(serve())
        client.connect(Http, "a", null, null)
        client.connect(Http, "b", null, null)
        client.sendCall(ClientCall("a", "b", "hi"))
        assertEquals(listOf(ClientCall("a", "b", "hi")), client.sendRequest(ClientRequest("b")).calls)
        // The first request drains the queue for "b", so a second request gets an empty list.
        assertEquals(emptyList(), client.sendRequest(ClientRequest("b")).calls)
    }

    @Test
    fun reconnectChecksCredentials() {
        val server = serve()
        client(server).reconnect()
        assertEquals(403, assertFailsWith<ErrorHttpResponseException> { client(server, "wrong").reconnect() }.responseCode)
    }

    @Test
    fun oneTimeTokenIsExchangedOnce() {
        val client = HttpTransportClient(OneTimeTokenConnectionSource("http://127.0.0.1:${serve().port}/"))
        assertEquals(OneTimeTokenExchange("token", "secret"), client.exchangeOneTimeToken("once"))
        // The first exchange consumes the token, so a second exchange with it is refused with 403.
        assertEquals(403, assertFailsWith<ErrorHttpResponseException> { client.exchangeOneTimeToken("once") }.responseCode)
    }

    @Test
    fun wrongKindOfConnectionSourceIsRejected() {
        val server = serve()
        val oneTime = HttpTransportClient(OneTimeTokenConnectionSource("http://127.0.0.1:${server.port}/"))
        assertFailsWith<IllegalArgumentException> { oneTime.connect(Http, "a", null, null) }
        assertFailsWith<IllegalArgumentException> { oneTime.disconnect(Http, 10, "done", "a", null, null) }
        assertFailsWith<IllegalArgumentException> { oneTime.reconnect() }
        assertFailsWith<IllegalArgumentException> { client(server).exchangeOneTimeToken("once") }
    }
}
