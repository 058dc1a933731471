/*
 * Sends each HttpMessage as a blocking JSON POST to the message's URI and returns the reply body
 * with its status. Any status outside 200 to 299 throws. sendMessage adds Jackson decoding into a
 * reified type. Every instance shares one HttpClient and one ObjectMapper.
 */
package com.intellij.cwm.rpc.client

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.cwm.rpc.client.messages.HttpMessage
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

internal open class HttpClientBase(@Suppress("UNUSED_PARAMETER") connectionSource: ConnectionSource) {

    /** Posts the message's request as JSON; a 2xx reply is read as [T], any other throws [ErrorHttpResponseException]. */
    inline fun <reified T> sendMessage(message: HttpMessage): Pair<T, Int> {
        val (body, code) = post(message)
        return mapper.readValue<T>(body) to code
    }

    fun post(message: HttpMessage): Pair<String, Int> {
        // The request object goes through the shared mapper, so a bare String body is sent as a
        // quoted JSON string.
        val request = HttpRequest.newBuilder(message.uri)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(message.request)))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw ErrorHttpResponseException(response.statusCode(), response.body())
        return response.body() to response.statusCode()
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(HttpClientBase::class.java)
        /**
         * This must stay non-private because sendMessage is inline, and a non-private inline
         * function cannot read private members.
         */
        val mapper = jacksonObjectMapper()
        private val http: HttpClient = HttpClient.newHttpClient()
    }
}
