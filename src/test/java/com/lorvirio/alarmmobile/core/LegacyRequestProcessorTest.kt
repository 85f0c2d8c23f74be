/*
 * Tests LegacyRequestProcessor and the HTTP and TLS helpers against the MobileWebServicesServer
 * stub, and defines fixtures that CoreExtrasTest uses as well: EchoRequest, the ReleaseBuild and
 * DebugCustomServerBuild configurations, and RecordingListener. processor builds a processor
 * around a client object that points back at it, after calling HttpUtils.reset. send queues one
 * EchoRequest and blocks until the listener hears a response, a failure or an outage. The tests
 * cover queue order after a throwing request, cipher suites, threading, session tokens, error
 * mapping, outages, certificate trust and cleartext refusal.
 */
package com.lorvirio.alarmmobile.core

import com.lorvirio.alarmmobile.core.businessobject.HttpException
import com.lorvirio.alarmmobile.core.util.AlarmSslSocketFactoryFactory
import com.lorvirio.alarmmobile.core.util.AlarmTrustManagerFactory
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.util.HttpUtils
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.LegacyRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteOutageStatus
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessorClient
import com.lorvirio.alarmmobile.core.webservice.request.BaseActionRequest
import com.lorvirio.alarmmobile.core.webservice.request.RequestListener
import com.lorvirio.alarmmobile.core.webservice.request.TokenRequest
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer.Companion.clientError
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer.Companion.xml
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownServiceException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

/** A library's caller writes its own requests; this one asks the stand-in to echo a text back in upper case. */
open class EchoRequest(text: String, private val build: BuildConfigHelper = ReleaseBuild) : BaseActionRequest<String>(), TokenRequest {
    /**
     * Names the server action, which the stub routes to its Echo handler.
     */
    override val action: String get() = "Echo"
    override val buildConfigHelper: BuildConfigHelper get() = build

    init {
        // Every request carries its text as the Text field, which the stub echoes back
        // upper-cased.
        setPostData("Text", text)
    }

    /**
     * toString on a null token gives the string "null", so the field is always set.
     */
    override fun setSessionToken(sessionToken: String?) = setPostData("SessionToken", sessionToken.toString())

    /**
     * Responses are never checked for the off-site marker.
     */
    override fun shouldCheckOffSite(response: String) = false

    /**
     * nextTag skips from the document start to the root element, whose t attribute holds the
     * echoed text, for example "HELLO" for "hello".
     */
    override fun doParseXml(parser: XmlPullParser): String {
        parser.nextTag()
        return parser.getAttributeValue(null, "t")
    }
}

/**
 * Every debug switch is off and no custom host name is allowed.
 */
object ReleaseBuild : BuildConfigHelper {
    override fun isDebug() = false
    override fun debugUsesDevServer() = false
    override fun debugUsesTestServer() = false
    override fun allowedCustomHostNames(): Set<String> = emptySet()
    override fun debugUsesTempTestServer() = false
    override fun debugUsesLocalServer() = false
    override fun debugUsesCustomServer() = false
}

/**
 * Delegates to ReleaseBuild except for these two, so only the debug and custom-server switches are
 * on.
 */
object DebugCustomServerBuild : BuildConfigHelper by ReleaseBuild {
    override fun isDebug() = true
    override fun debugUsesCustomServer() = true
}

class RecordingListener : RequestListener<String> {
    /**
     * One count: whichever callback comes first releases await, and later ones are not waited for.
     */
    val done = CountDownLatch(1)
    var response: String? = null
    var failure: Throwable? = null
    var outage: String? = null
    var thread: Thread? = null

    override fun notifyHttpRequestFailed(th: Throwable) { failure = th; thread = Thread.currentThread(); done.countDown() }
    override fun notifyHttpRequestComplete(response: String?) { this.response = response; thread = Thread.currentThread(); done.countDown() }
    /**
     * The outage callback does not record a thread.
     */
    override fun notifyOutageReported(message: String) { outage = message; done.countDown() }
    /**
     * Fails the test if no callback arrives within 10 seconds.
     */
    fun await() = assertTrue("no answer", done.await(10, TimeUnit.SECONDS))
}

@RunWith(RobolectricTestRunner::class)
class LegacyRequestProcessorTest {
    private val server = MobileWebServicesServer().on("Echo") { xml("<echo t=\"${it["Text"]!!.uppercase()}\" />") }
    private var outage = OffSiteOutageStatus(false, "")
    private val offSite = object : OffSiteRequestProcessor {
        // The getter reads the var on each call, so a test can change the outage after this object
        // is built.
        override val offSiteOutageStatus get() = outage
    }

    private fun processor(url: String): LegacyRequestProcessor {
        // Runs before every processor is built, so each one starts from the build configuration of
        // its own client.
        HttpUtils.reset()
        lateinit var processor: LegacyRequestProcessor
        val client = object : RequestProcessorClient {
            override val shouldDeferRequest = false
            override val requestProcessor: IRequestProcessor get() = processor
            override val buildConfigHelper: BuildConfigHelper = ReleaseBuild
        }
        processor = LegacyRequestProcessor(url, client, offSite)
        return processor
    }

    private fun send(request: EchoRequest, url: String = server.start()): RecordingListener {
        val listener = RecordingListener()
        request.listener = listener
        processor(url).queueRequest(request)
        listener.await()
        return listener
    }

    @After
    fun tearDown() {
        // The flag is shared across tests, so it is cleared again after each one.
        OffSiteRequestProcessor.outageFlag.set(false)
        server.close()
    }

    @Test
    fun aRequestThatThrowsIsDroppedAndTheOnePutFirstMeanwhileStays() {
        val processor = processor(server.start())
        val first = EchoRequest("first").apply { listener = RecordingListener() }
        val thrown = CountDownLatch(1)
        lateinit var requestThread: Thread
        // The override runs on the processor's thread; it puts "first" at the head of the queue
        // and then throws.
        val failing = object : EchoRequest("failing") {
            override fun setSessionToken(sessionToken: String?) {
                requestThread = Thread.currentThread()
                processor.queueRequestAsFirst(first)
                thrown.countDown()
                throw IllegalStateException("no session token")
            }
        }
        failing.listener = RecordingListener()
        processor.queueRequest(failing)
        assertTrue(thrown.await(10, TimeUnit.SECONDS))
        // join returns only once the thread that ran the failing request has ended, so "last" is
        // queued after it.
        requestThread.join()

        val last = RecordingListener()
        processor.queueRequest(EchoRequest("last").apply { listener = last })
        last.await()
        (first.listener as RecordingListener).await()
        // The failing request never reaches the server, and "first" is still served, ahead of
        // "last".
        assertEquals(listOf("first", "last"), server.received.map { it["Text"] })
    }

    @Test
    fun preferredCipherSocketsEnableOnlyTheDefaultSuites() {
        val trust = AlarmTrustManagerFactory.createTrustManager(ReleaseBuild)
        val factory = AlarmSslSocketFactoryFactory.createPreferredCipherSocketFactory(trust)
        // The expected suites are the defaults of a plain TLS context built on the same trust
        // manager.
        val defaults = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory.defaultCipherSuites
        // Port 0 picks a free port; the client socket connects without the server accepting, which
        // is enough to wrap it for reading its enabled suites.
        ServerSocket(0).use { server ->
            Socket("127.0.0.1", server.localPort).use { plain ->
                val socket = factory.createSocket(plain, "127.0.0.1", server.localPort, false) as SSLSocket
                assertEquals(defaults.toSet(), socket.enabledCipherSuites.toSet())
                assertEquals(defaults.toSet(), factory.defaultCipherSuites.toSet())
            }
        }
    }

    @Test
    fun queuedRequestIsAnsweredOnTheProcessorThread() {
        val listener = send(EchoRequest("hello"))
        assertEquals("HELLO", listener.response)
        // The answer arrives on a thread other than the test thread.
        assertNotEquals(Thread.currentThread(), listener.thread)
        assertEquals("Echo", server.received.single()["Action"])
    }

    @Test
    fun tokenRequestCarriesTheSessionToken() {
        val url = server.start()
        val listener = RecordingListener()
        val processor = processor(url)
        processor.sessionToken = "token-42"
        processor.queueRequest(EchoRequest("x").also { it.listener = listener })
        listener.await()
        assertEquals("token-42", server.received.single()["SessionToken"])
    }

    @Test
    fun clientErrorAndDroppedConnectionReachTheFailureCallback() {
        server.on("Echo") { clientError(403, "Not allowed") }
        val url = server.start()
        // A 403 from the server arrives as a ClientException carrying the code and the server's
        // message.
        val refused = send(EchoRequest("x"), url).failure as HttpException.ClientException
        assertEquals(403, refused.errorCode)
        assertEquals("Not allowed", refused.errorMessage.serverErrorMessage)

        server.on("Echo") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        // A connection dropped before any response arrives reaches the failure callback as an
        // IOException.
        assertTrue(send(EchoRequest("x"), url).failure is java.io.IOException)
    }

    @Test
    fun offSiteOutageHoldsRequests() {
        // Both the shared flag and the status are set; the listener gets the status message, and
        // the server receives nothing.
        OffSiteRequestProcessor.outageFlag.set(true)
        outage = OffSiteOutageStatus(true, "Down for maintenance")
        val listener = send(EchoRequest("x"))
        assertEquals("Down for maintenance", listener.outage)
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun onlyADebugBuildOnACustomServerAcceptsAnUntrustedCertificate() {
        MobileWebServicesServer(trusted = false).on("Echo") { xml("<echo t=\"${it["Text"]!!.uppercase()}\" />") }.use { untrusted ->
            val url = untrusted.start()
            // The release configuration rejects the untrusted certificate during the handshake,
            // while the debug custom-server configuration accepts it and gets the echo.
            assertTrue(send(EchoRequest("x"), url).failure is SSLHandshakeException)
            assertEquals("X", send(EchoRequest("x", DebugCustomServerBuild), url).response)
        }
    }

    @Test(expected = UnknownServiceException::class)
    fun releaseClientRefusesClearText() {
        HttpUtils.reset()
        // OkHttp refuses cleartext with UnknownServiceException before any connection to port 9 is
        // made.
        HttpUtils.getHttpClient(ReleaseBuild).newCall(Request.Builder().url("http://127.0.0.1:9/").build()).execute()
    }
}
