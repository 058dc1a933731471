/*
 * Sends the client's connection lifecycle and RPC traffic over HTTP to the server URL held by the
 * connection source. Each public method builds a message from the URI given by getUri and a
 * request model. Most then pass it through invoke, which unwraps the response and turns an HTTP
 * 404 into EndpointNotFoundException. connect and disconnect first send a message carrying the
 * source's token and password; on IOException they send a reduced message without them, and other
 * failures there are logged and dropped. Log and exception texts come from a companion table that
 * is filled when the class loads, decoded per slot on first use and then cached.
 */
package com.intellij.cwm.rpc.client

import com.intellij.cwm.rpc.client.messages.BasicConnectMessage
import com.intellij.cwm.rpc.client.messages.BasicDisconnectMessage
import com.intellij.cwm.rpc.client.messages.ClientCallMessage
import com.intellij.cwm.rpc.client.messages.ClientRequestMessage
import com.intellij.cwm.rpc.client.messages.ConnectMessage
import com.intellij.cwm.rpc.client.messages.DisconnectMessage
import com.intellij.cwm.rpc.client.messages.HttpMessage
import com.intellij.cwm.rpc.client.messages.OneTimeTokenMessage
import com.intellij.cwm.rpc.client.messages.ReconnectMessage
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicConnectRequest
import com.jetbrains.codeWithMe.model.BasicDisconnectRequest
import com.jetbrains.codeWithMe.model.ClientCall
import com.jetbrains.codeWithMe.model.ClientCallResult
import com.jetbrains.codeWithMe.model.ClientIdentity
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectRequest
import com.jetbrains.codeWithMe.model.DisconnectRequest
import com.jetbrains.codeWithMe.model.OneTimeTokenExchange
import com.jetbrains.codeWithMe.model.ReconnectRequest
import com.jetbrains.codeWithMe.model.TransportType

import java.io.IOException
import java.net.URI

/**
 * connectionSource is kept as a property as well as passed to HttpClientBase; the type checks
 * below smart-cast it so its token and password can be read.
 */
internal class HttpTransportClient(private val connectionSource: ConnectionSource) : HttpClientBase(connectionSource), TransportClient {

    override fun getUri(): URI {
        // Parses serverUrl anew on every call; a malformed URL throws URISyntaxException, which
        // inside connect and disconnect is not an IOException and so lands in the Throwable
        // branch.
        return URI(connectionSource.serverUrl)
    }

    override fun connect(transport: TransportType, connectionClientId: String,
                         connectedClientMoniker: String?, connectedUserSubject: String?) {
        // The check sits outside the try, so a wrong source type reaches the caller instead of
        // being logged.
        if (connectionSource !is CredentialsConnectionSource) throw IllegalArgumentException(decodeString(-187692240 - 261, 187692240 - 7921, 135927312650689L.toInt()))

        try {
            val uri = getUri()
            val token = connectionSource.token
            val password = connectionSource.password
            // Identities are wrapped only when given, so a null moniker or subject stays null in
            // the request.
            val request = ConnectRequest(token, password, transport, connectionClientId,
                             connectedClientMoniker?.let { ClientIdentity(it) }, connectedUserSubject?.let { ClientIdentity(it) })

            val message = ConnectMessage(uri, request)
            invoke<EmptyResponse>(message)
        } catch (e: IOException) {
            HttpClientBase.LOG.info(decodeString(-187692240 - 260, 187692240 - 19424, 135927312650689L.toInt()), e)
            // The fallback keeps only transport and client id; it runs inside the catch block, so
            // any exception it throws propagates to the caller instead of being logged.
            sendMessage<EmptyResponse>(BasicConnectMessage(getUri(), BasicConnectRequest(transport, connectionClientId)))
        } catch (e: Throwable) {
            // Catches everything else, including EndpointNotFoundException from invoke, and drops
            // it after a warning.
            HttpClientBase.LOG.warn(decodeString(-187692240 - 259, -187692240 - -24674, 135927312650689L.toInt()), e)
        }
    }

    override fun disconnect(transport: TransportType, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String,
                            disconnectedClientMoniker: String?, disconnectedUserSubject: String?) {
        if (connectionSource !is CredentialsConnectionSource) throw IllegalArgumentException(decodeString(84933360 - 62276, -84933360 + 48686, 10367966157900L.toInt()))

        try {
            val uri = getUri()
            val token = connectionSource.token
            val password = connectionSource.password
            val request = DisconnectRequest(
                token,
                password,
                transport,
                connectionTimeMs,
                disconnectReason,
                connectionClientId,
                disconnectedClientMoniker?.let { ClientIdentity(it) },
                disconnectedUserSubject?.let { ClientIdentity(it) })

            val message = DisconnectMessage(uri, request)
            invoke<EmptyResponse>(message)
        } catch (e: IOException) {
            HttpClientBase.LOG.info(decodeString(84933360 - 62273, 84933360 - 54259, 10367966157900L.toInt()), e)
            // The reduced request keeps transport, connection time, reason and client id but drops
            // credentials and both identities; as in connect, its own failures escape to the
            // caller.
            sendMessage<EmptyResponse>(BasicDisconnectMessage(getUri(), BasicDisconnectRequest(transport, connectionTimeMs, disconnectReason, connectionClientId)))
        } catch (e: Throwable) {
            // Failures other than IOException end here, so disconnect returns normally even when
            // the server rejected the call.
            HttpClientBase.LOG.warn(decodeString(84933360 - 62274, -84933360 + 47642, 10367966157900L.toInt()), e)
        }
    }

    override fun sendRequest(request: ClientRequest): ClientResponse {
        // No source-type check here; every exception, including the remapped 404, reaches the
        // caller.
        val message = ClientRequestMessage(getUri(), request)
        return invoke(message)
    }

    override fun sendCall(request: ClientCall): ClientCallResult {
        val message = ClientCallMessage(getUri(), request)
        return invoke(message)
    }

    override fun reconnect() {
        // Unlike connect, nothing is caught here, so IO errors and EndpointNotFoundException
        // propagate.
        if (connectionSource !is CredentialsConnectionSource) throw IllegalArgumentException(decodeString(-1503110760 - 54365, 1503110760 + 39745, 87386907746011L.toInt()))

        val message = ReconnectMessage(getUri(), ReconnectRequest(connectionSource.token, connectionSource.password))
        invoke<EmptyResponse>(message)
    }

    override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenExchange {
        // require throws IllegalArgumentException, with the message built lazily, when the source
        // cannot exchange one-time tokens.
        require(connectionSource is OneTimeTokenConnectionSource) { decodeString(2021492610 - 63768, 2021492610 - 52139, 82555839911308L.toInt()) }

        val message = OneTimeTokenMessage(getUri(), oneTimeToken)
        // Calls sendMessage directly, bypassing invoke, so a 404 here surfaces as
        // ErrorHttpResponseException rather than EndpointNotFoundException.
        return sendMessage<OneTimeTokenExchange>(message).first
    }

    /**
     * Reified so that the concrete response type reaches sendMessage; only the first element of
     * the returned pair is kept.
     */
    private inline fun <reified TResp> invoke(request: HttpMessage): TResp {
        try {
            return sendMessage<TResp>(request).first
        } catch (e: ErrorHttpResponseException) {
            // Only 404 is remapped; every other HTTP error code is rethrown unchanged.
            if (e.responseCode == 404) {
                throw EndpointNotFoundException(e.presentableMessage, e)
            }
            throw e
        }
    }

    companion object {
        /**
         * Raw entries, one per slot, written once during init.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache parallel to encodedStrings; a null slot means that entry has not been decoded yet.
         */
        private val decodedStrings: Array<String?>

        init {
            // Seventeen slots are shared by both blobs, and count advances once per segment.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            // Two packed blobs of length-prefixed segments; the second one uses its own key
            var packed = ""
            var segmentLength = '\r'.code
            var key = 92
            var position = -1
            var lastBlob = false
            while (true) {
                if (packed.isEmpty()) break
                // Moves past the length character just read, or from -1 to 0 on the first segment,
                // so the substring covers exactly segmentLength characters.
                position++
                strings[count++] = decryptSegment(packed.substring(position, position + segmentLength), key)
                position += segmentLength
                if (position < packed.length) {
                    // The character right after a segment gives the next segment's length as its
                    // code.
                    segmentLength = packed[position].code
                    continue
                }
                // Once the second blob runs out the table is complete; otherwise the state resets
                // for the second blob, with its own first length and key.
                if (lastBlob) break
                lastBlob = true
                packed = ""
                segmentLength = '6'.code
                key = 11
                position = -1
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(17)
        }

        private fun decryptSegment(segment: String, key: Int): String {
            val chars = segment.toCharArray()
            var position = 0
            do {
                // The mask cycles with period 7, so positions 0, 7 and 14 share one mask; at
                // position 9 the mask is 58, and with key 92 the char is xored with 92 xor 58 =
                // 102.
                val mask = when (position % 7) {
                    0 -> 74
                    1 -> 24
                    2 -> 58
                    3 -> 62
                    4 -> 92
                    5 -> 86
                    else -> 107
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
                position++
            } while (position < chars.size)
            // Interned so that equal texts share one instance.
            return String(chars).intern()
        }

        // Decodes the string at the slot selected by indexPart and salt, caching the result
        private fun decodeString(indexPart: Int, seedPart: Int, salt: Int): String {
            // Only the low 16 bits of the combined xor select the slot.
            val index = (indexPart xor salt xor 0xffff9be9.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The first character's low byte, passed through shuffle, is subtracted from both
                // starting keys.
                val shift = shuffle(chars[0].code and 0xff)
                val seed = seedPart xor salt
                // The seed's low byte starts the key for even positions and its next byte the key
                // for odd positions; the subtraction wraps into 0..255, e.g. 5 - 16 = -11 becomes
                // 245.
                var evenKey = (seed and 0xff) - shift
                if (evenKey < 0) evenKey += 256
                var oddKey = ((seed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then mixed with the
                        // decoded char, so each key depends on all earlier chars of its parity;
                        // e.g. key 2 rotates to 64 (2 ushr 3 = 0, 2 shl 5 = 64) before the xor.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Decoding happens once per slot; later calls return this cached, interned string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * The caller masks its input to 0..255, so only 255 reaches the else branch.
         */
        private fun shuffle(value: Int): Int = when (value) {
            0 -> 169; 1 -> 136; 2 -> 153; 3 -> 114; 4 -> 134; 5 -> 30; 6 -> 63; 7 -> 28
            8 -> 39; 9 -> 38; 10 -> 133; 11 -> 152; 12 -> 130; 13 -> 10; 14 -> 6; 15 -> 129
            16 -> 182; 17 -> 94; 18 -> 159; 19 -> 77; 20 -> 70; 21 -> 238; 22 -> 97; 23 -> 246
            24 -> 103; 25 -> 107; 26 -> 62; 27 -> 128; 28 -> 200; 29 -> 57; 30 -> 83; 31 -> 230
            32 -> 254; 33 -> 179; 34 -> 252; 35 -> 78; 36 -> 49; 37 -> 122; 38 -> 251; 39 -> 31
            40 -> 120; 41 -> 113; 42 -> 65; 43 -> 61; 44 -> 68; 45 -> 98; 46 -> 108; 47 -> 227
            48 -> 217; 49 -> 228; 50 -> 69; 51 -> 79; 52 -> 253; 53 -> 174; 54 -> 203; 55 -> 138
            56 -> 102; 57 -> 52; 58 -> 95; 59 -> 163; 60 -> 14; 61 -> 171; 62 -> 13; 63 -> 104
            64 -> 220; 65 -> 42; 66 -> 101; 67 -> 73; 68 -> 8; 69 -> 177; 70 -> 17; 71 -> 106
            72 -> 131; 73 -> 9; 74 -> 2; 75 -> 205; 76 -> 196; 77 -> 105; 78 -> 76; 79 -> 92
            80 -> 188; 81 -> 50; 82 -> 150; 83 -> 43; 84 -> 184; 85 -> 149; 86 -> 176; 87 -> 155
            88 -> 80; 89 -> 181; 90 -> 208; 91 -> 249; 92 -> 19; 93 -> 168; 94 -> 96; 95 -> 11
            96 -> 157; 97 -> 231; 98 -> 178; 99 -> 132; 100 -> 229; 101 -> 47; 102 -> 210; 103 -> 245
            104 -> 240; 105 -> 143; 106 -> 175; 107 -> 147; 108 -> 89; 109 -> 194; 110 -> 212; 111 -> 204
            112 -> 60; 113 -> 243; 114 -> 119; 115 -> 236; 116 -> 123; 117 -> 22; 118 -> 44; 119 -> 100
            120 -> 93; 121 -> 20; 122 -> 185; 123 -> 0; 124 -> 197; 125 -> 164; 126 -> 121; 127 -> 109
            128 -> 162; 129 -> 140; 130 -> 242; 131 -> 29; 132 -> 40; 133 -> 45; 134 -> 165; 135 -> 127
            136 -> 27; 137 -> 222; 138 -> 46; 139 -> 255; 140 -> 172; 141 -> 16; 142 -> 48; 143 -> 87
            144 -> 186; 145 -> 214; 146 -> 124; 147 -> 33; 148 -> 56; 149 -> 15; 150 -> 35; 151 -> 139
            152 -> 115; 153 -> 71; 154 -> 241; 155 -> 86; 156 -> 112; 157 -> 216; 158 -> 232; 159 -> 192
            160 -> 25; 161 -> 24; 162 -> 191; 163 -> 224; 164 -> 250; 165 -> 187; 166 -> 209; 167 -> 189
            168 -> 58; 169 -> 142; 170 -> 74; 171 -> 51; 172 -> 75; 173 -> 244; 174 -> 135; 175 -> 84
            176 -> 223; 177 -> 67; 178 -> 66; 179 -> 202; 180 -> 170; 181 -> 213; 182 -> 137; 183 -> 72
            184 -> 99; 185 -> 12; 186 -> 110; 187 -> 23; 188 -> 148; 189 -> 3; 190 -> 237; 191 -> 144
            192 -> 82; 193 -> 81; 194 -> 226; 195 -> 146; 196 -> 41; 197 -> 85; 198 -> 37; 199 -> 36
            200 -> 88; 201 -> 180; 202 -> 201; 203 -> 90; 204 -> 117; 205 -> 5; 206 -> 55; 207 -> 199
            208 -> 59; 209 -> 26; 210 -> 156; 211 -> 91; 212 -> 18; 213 -> 218; 214 -> 247; 215 -> 234
            216 -> 53; 217 -> 221; 218 -> 215; 219 -> 211; 220 -> 183; 221 -> 118; 222 -> 161; 223 -> 219
            224 -> 193; 225 -> 111; 226 -> 1; 227 -> 158; 228 -> 248; 229 -> 225; 230 -> 206; 231 -> 4
            232 -> 233; 233 -> 154; 234 -> 167; 235 -> 207; 236 -> 64; 237 -> 166; 238 -> 126; 239 -> 141
            240 -> 7; 241 -> 34; 242 -> 145; 243 -> 173; 244 -> 116; 245 -> 190; 246 -> 239; 247 -> 195
            248 -> 125; 249 -> 160; 250 -> 32; 251 -> 54; 252 -> 198; 253 -> 151; 254 -> 235
            else -> 21
        }
    }
}
