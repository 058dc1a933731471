// Stand-in for the session server, not the real one: one session held in memory, for the tests and the example.
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.jetbrains.codeWithMe.model.BasicConnectRequest
import com.jetbrains.codeWithMe.model.BasicDisconnectRequest
import com.jetbrains.codeWithMe.model.ClientCall
import com.jetbrains.codeWithMe.model.ClientCallResult
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectRequest
import com.jetbrains.codeWithMe.model.DisconnectRequest
import com.jetbrains.codeWithMe.model.OneTimeTokenExchange
import com.jetbrains.codeWithMe.model.ReconnectRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** [older]: a server that has no full `connect`, `disconnect` or `reconnect` endpoint (404 there). */
class SessionServer(port: Int, private val token: String, private val password: String, oneTimeToken: String,
                    private val older: Boolean = false) {
    private val mapper = jacksonObjectMapper()
    private val oneTimeTokens = mutableSetOf(oneTimeToken)
    private val waiting = mutableMapOf<String, MutableList<ClientCall>>() // connected clients and the calls waiting for them
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val refused = 403 to "refused"
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val (code, reply) = synchronized(this) { handle(exchange.requestURI.path.removePrefix("/"), exchange.requestBody.readAllBytes()) }
            val bytes = mapper.writeValueAsBytes(reply)
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(path: String, body: ByteArray): Pair<Int, Any> {
        if (older && path in setOf("connect", "disconnect", "reconnect")) return 404 to "no endpoint $path"
        when (path) {
            "connect" -> mapper.readValue<ConnectRequest>(body).let {
                println("connect: $it")
                if (!valid(it.token, it.password)) return refused
                waiting.getOrPut(it.connectionClientId) { mutableListOf() }
            }
            "connect/basic" -> mapper.readValue<BasicConnectRequest>(body).let {
                println("connect/basic: $it")
                waiting.getOrPut(it.connectionClientId) { mutableListOf() }
            }
            "disconnect" -> mapper.readValue<DisconnectRequest>(body).let {
                println("disconnect: $it")
                if (!valid(it.token, it.password)) return refused
                waiting.remove(it.connectionClientId)
            }
            "disconnect/basic" -> mapper.readValue<BasicDisconnectRequest>(body).let {
                println("disconnect/basic: $it")
                waiting.remove(it.connectionClientId)
            }
            "reconnect" -> mapper.readValue<ReconnectRequest>(body).let {
                println("reconnect: $it")
                if (!valid(it.token, it.password)) return refused
            }
            "one-time-token" -> return if (oneTimeTokens.remove(mapper.readValue<String>(body))) 200 to OneTimeTokenExchange(token, password) else refused
            "call" -> mapper.readValue<ClientCall>(body).let {
                if (it.connectionClientId !in waiting) return refused
                val target = waiting[it.targetClientId]
                target?.add(it)
                return 200 to ClientCallResult(target != null)
            }
            "request" -> mapper.readValue<ClientRequest>(body).let {
                val calls = waiting[it.connectionClientId] ?: return refused
                return 200 to ClientResponse(calls.toList()).also { calls.clear() }
            }
            else -> return 404 to "no endpoint $path"
        }
        return 200 to emptyMap<String, Any>()
    }

    private fun valid(token: String, password: String) = token == this.token && password == this.password
}

/** Arguments: `<port> <token> <password> <oneTimeToken> [older]`. */
fun main(args: Array<String>) {
    val server = SessionServer(args[0].toInt(), args[1], args[2], args[3], args.getOrNull(4) == "older")
    println("session server on http://127.0.0.1:${server.port}/")
}
