// Stand-in: the mobile web-services server (a server these machines lack), on 127.0.0.1 over HTTPS. It reads each
// form POST, picks the answer for its Action and computes it from the posted fields: gzip XML as the parsers read it,
// or a JSON 4xx error. Its certificate is made here and trusted through the JVM's trust-store setting; an untrusted
// server shows one of its own that the trust store leaves out.
package com.lorvirio.alarmmobile.stubs.server

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class MobileWebServicesServer(trusted: Boolean = true) : Closeable {
    private val server = MockWebServer()
    private val handshake = if (trusted) Companion.handshake else handshakeOf(HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build())
    private val actions = ConcurrentHashMap<String, (Map<String, String>) -> MockResponse>()

    /** The form fields of every request received, in order. */
    val received = CopyOnWriteArrayList<Map<String, String>>()

    /** Answers requests whose `Action` is [action] with what [answer] computes from their fields. */
    fun on(action: String, answer: (Map<String, String>) -> MockResponse) = apply { actions[action] = answer }

    /** Starts the server and gives the URL a request processor posts to. */
    fun start(): String {
        server.useHttps(handshake.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val form = parseForm(request.body.readUtf8())
                received += form
                return actions[form["Action"]]?.invoke(form) ?: clientError(404, "Unknown action ${form["Action"]}")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "https://127.0.0.1:${server.port}/mobile/services"
    }

    override fun close() = server.shutdown()

    companion object {
        private val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        private val handshake = handshakeOf(certificate)

        private fun handshakeOf(certificate: HeldCertificate) = HandshakeCertificates.Builder().heldCertificate(certificate).build()

        init {
            // The clients under test keep the platform's default trust: the stand-in's certificate joins it through
            // the JVM's trust-store setting.
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", certificate.certificate) }
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

        /** A gzip XML answer, as the XML parsers read it. */
        fun xml(body: String): MockResponse {
            val bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body.toByteArray()) } }.toByteArray()
            return MockResponse().setHeader("Content-Type", "text/xml").setBody(Buffer().write(bytes))
        }

        /** A 4xx answer with the JSON body the client error parser reads. */
        fun clientError(code: Int, detail: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody("{\"detail\":\"$detail\"}")
    }
}
