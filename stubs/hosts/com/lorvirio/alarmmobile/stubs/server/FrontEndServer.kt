// Stand-in: the mobile front end and its event socket (servers these machines lack), on 127.0.0.1. An HTTP request
// is answered with what the front end read of it (method, path, query, token headers, JSON body or multipart parts);
// a request without a bearer token gets 401. The socket greets each connection with an event for the device named
// in its token, echoes each text it receives as an event, and can be told to end every connection.
package com.lorvirio.alarmmobile.stubs.server

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class FrontEndServer : Closeable {
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** How many socket connections were opened. */
    val socketConnections get() = sockets.size

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
                if (token.isNullOrEmpty()) return MockResponse().setResponseCode(401).setBody("{\"detail\":\"Unauthorized\"}")
                if (request.requestUrl!!.encodedPath == "/socket") return MockResponse().withWebSocketUpgrade(EventSocket(token))
                return MockResponse().setHeader("Content-Type", "application/json").setBody(describe(request, token).toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    private fun describe(request: RecordedRequest, token: String): JSONObject {
        val url = request.requestUrl!!
        val answer = JSONObject().put("method", request.method).put("path", url.encodedPath).put("token", token)
            .put("tokenVersion", request.getHeader("TokenVersion"))
            .put("query", JSONObject(url.queryParameterNames.associateWith { url.queryParameter(it) }))
        val body = request.body.readUtf8()
        val contentType = request.getHeader("Content-Type").orEmpty()
        when {
            contentType.startsWith("application/json") && body.isNotEmpty() -> answer.put("body", JSONObject(body))
            contentType.startsWith("multipart/form-data") -> answer.put("parts", JSONArray(parts(body, contentType.substringAfter("boundary="))))
        }
        return answer
    }

    private fun parts(body: String, boundary: String) = body.split("--$boundary").filter { it.contains("Content-Disposition") }.map { part ->
        val disposition = part.lineSequence().first { it.startsWith("Content-Disposition") }
        JSONObject().put("name", Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1))
            .put("filename", Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1))
            .put("content", part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
    }

    private inner class EventSocket(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            webSocket.send(event(token.substringAfter("device-", "0").toIntOrNull() ?: 0, "Connected"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.send(event(0, text))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }

    private fun event(deviceId: Int, value: String) =
        JSONObject().put("DeviceId", deviceId).put("EventType", 11).put("EventValue", value).put("Property", "Echo").toString()

    /** Ends every socket connection from the server's side. */
    fun closeSockets() = sockets.forEach { it.close(1001, "Going away") }

    override fun close() = server.shutdown()
}
