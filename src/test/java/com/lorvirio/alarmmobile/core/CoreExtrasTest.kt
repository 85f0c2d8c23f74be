/*
 * Tests core helpers that reach out over the network or the clock: version and date utilities,
 * RequestProcessor against the MobileWebServicesServer stub, WebSocketClient and SocketSession
 * against FrontEndServer, and RequestConfig turning itself into OkHttp requests. Both stub servers
 * are fields and are closed after every test. Request tests block on RecordingListener.await
 * through send. The socket tests run on real threads outside the Robolectric looper, so they poll
 * their conditions with waitFor instead of idling a looper.
 */
package com.lorvirio.alarmmobile.core

import com.lorvirio.alarmmobile.core.businessobject.HttpException
import com.lorvirio.alarmmobile.core.microapi.businessobject.MultipartFormData
import com.lorvirio.alarmmobile.core.microapi.businessobject.RequestConfig
import com.lorvirio.alarmmobile.core.microapi.businessobject.RequestMethodEnum
import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseVersionUtils
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.util.HttpUtils
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteOutageStatus
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessorClient
import com.lorvirio.alarmmobile.core.websocket.SocketSession
import com.lorvirio.alarmmobile.core.websocket.WebSocketClient
import com.lorvirio.alarmmobile.core.websocket.WebSocketClientListener
import com.lorvirio.alarmmobile.core.websocket.helpers.ConnectionState
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketConfigs
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketMessage
import com.lorvirio.alarmmobile.stubs.server.FrontEndServer
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer.Companion.clientError
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer.Companion.xml
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.Hashtable
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreExtrasTest {
    /**
     * Answers each Echo request with its Text field in upper case as the t attribute, which
     * EchoRequest.doParseXml reads back; the !! fails the handler if Text is absent.
     */
    private val services = MobileWebServicesServer().on("Echo") { xml("<echo t=\"${it["Text"]!!.uppercase()}\" />") }
    private val frontEnd = FrontEndServer()
    /**
     * An outage status of false lets every queued request go to the server.
     */
    private val noOutage = object : OffSiteRequestProcessor {
        override val offSiteOutageStatus = OffSiteOutageStatus(false, "")
    }

    @After
    fun tearDown() {
        services.close()
        frontEnd.close()
    }

    private fun eventPipe(url: String, async: Boolean): IRequestProcessor {
        // The client and the processor need each other; the getter reads the lateinit only when
        // called, which is after newInstance has returned and the field is assigned.
        lateinit var processor: IRequestProcessor
        val client = object : RequestProcessorClient {
            override val shouldDeferRequest = false
            override val requestProcessor: IRequestProcessor get() = processor
            override val buildConfigHelper: BuildConfigHelper = ReleaseBuild
        }
        processor = RequestProcessor.newInstance(url, client, noOutage, asyncRequestsEnabled = async)
        return processor
    }

    /**
     * Attaches a fresh listener, queues the request and blocks for up to 10 seconds for any
     * answer.
     */
    private fun send(processor: IRequestProcessor, request: EchoRequest) =
        RecordingListener().also { request.listener = it; processor.queueRequest(request); it.await() }

    @Test
    fun firstInstallIsAMajorUpdateAndADaylightSavingDayCountsAsADay() {
        // No previously installed version counts as a major update.
        assertTrue(BaseVersionUtils.isMajorUpdate(null, "12.1.0"))
        val zone = TimeZone.getTimeZone("America/New_York")
        val saturday = Calendar.getInstance(zone).apply { set(2024, Calendar.MARCH, 9, 12, 0) }
        val sunday = Calendar.getInstance(zone).apply { set(2024, Calendar.MARCH, 10, 12, 0) }
        val monday = Calendar.getInstance(zone).apply { set(2024, Calendar.MARCH, 11, 12, 0) }
        // In New York's zone this Sunday is the spring-forward day, so Saturday noon to Monday
        // noon lasts 47 hours; daysBetween still gives 2 for it and 1 for the ordinary 24 hours
        // from Sunday to Monday, where whole 24-hour periods would give 1 for both.
        assertEquals(1, BaseDateUtils.daysBetween(sunday, monday))
        assertEquals(2, BaseDateUtils.daysBetween(saturday, monday))
    }

    @Test
    fun eventPipeSendsRequestsAndHandsBackAnswersAndFailures() {
        val url = services.start()
        val processor = eventPipe(url, async = false)
        // A token set on the processor is written into each TokenRequest, and the server sees it
        // as the SessionToken field.
        processor.sessionToken = "pipe-token"
        assertEquals("PIPE", send(processor, EchoRequest("pipe")).response)
        assertEquals("pipe-token", services.received.last()["SessionToken"])

        // A second processor with asynchronous requests enabled answers through the same listener
        // path.
        assertEquals("ASYNC", send(eventPipe(url, async = true), EchoRequest("async")).response)

        // on replaces the Echo handler, so the same processor now gets a 400, surfaced as a
        // ClientException that carries the server's message.
        services.on("Echo") { clientError(400, "Bad text") }
        val failure = send(processor, EchoRequest("x")).failure as HttpException.ClientException
        assertEquals("Bad text", failure.errorMessage.serverErrorMessage)
    }

    /**
     * Polls every 50 ms and fails with the given description once 15 seconds of wall-clock time
     * have passed.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun webSocketReceivesEventsAndReconnectsAfterTheServerEndsIt() {
        val base = frontEnd.start()
        // Replacing "http" with "ws" turns the stub's base URL into its socket URL; the token
        // starts empty and is filled in by the authentication callback.
        val configs = SocketConfigs(base.replace("http", "ws") + "/socket", "", "2", 1, 3, 30)
        val authentications = AtomicInteger()
        val reconnections = AtomicInteger()
        val listener = object : WebSocketClientListener {
            override fun onWebSocketReconnected() {
                reconnections.incrementAndGet()
            }
        }
        // Runs once per authentication: the first call sets "device-7", the next "device-8", and
        // the greeting's deviceId of 7 matches the first token.
        val client = WebSocketClient(configs, listener, AlarmLifeCycleHandler(), false) {
            configs.token = "device-${7 + authentications.getAndIncrement()}"
        }
        val states = CopyOnWriteArrayList<ConnectionState>()
        val messages = CopyOnWriteArrayList<SocketMessage>()
        // The publishers can deliver on socket threads, so the results go into thread-safe lists.
        client.statePublisher.subscribe { states += it }
        client.messagePublisher.subscribe { messages += it }

        client.connect()
        waitFor("the greeting") { messages.isNotEmpty() }
        // single() also asserts that the greeting is the only message so far.
        assertEquals(7, messages.single().msgJson.deviceId)
        assertEquals("Connected", messages.single().msgJson.eventValue)
        assertTrue(states.containsAll(listOf(ConnectionState.Connecting, ConnectionState.Connected)))

        // The server ending the sockets must lead to a second server connection, exactly one
        // onWebSocketReconnected and a second run of the authentication callback.
        frontEnd.closeSockets()
        waitFor("the reconnection") { frontEnd.socketConnections == 2 && reconnections.get() == 1 }
        assertTrue(states.contains(ConnectionState.Disconnected))
        assertEquals("device-8", configs.token)
        client.disconnect(true)
    }

    @Test
    fun socketSessionConnectsAgainAfterADisconnect() {
        val configs = SocketConfigs(frontEnd.start().replace("http", "ws") + "/socket", "device-3", "2", 1, 3, 30)
        // SocketSession is used directly here, with an empty callback.
        val session = SocketSession(configs) {}
        session.connect()
        waitFor("the connection") { session.isConnected() }
        session.disconnect()
        session.connect()
        // A session that was disconnected can connect again, and the server counts a second
        // socket.
        waitFor("the second connection") { frontEnd.socketConnections == 2 && session.isConnected() }
        session.disconnect()
    }

    @Test
    fun webSocketStopsInTheBackgroundAndReconnectsInTheForeground() {
        val base = frontEnd.start()
        val configs = SocketConfigs(base.replace("http", "ws") + "/socket", "device-3", "2", 1, 3, 1)
        // The visibility counts are process-wide; activities of earlier tests are still counted as showing.
        for (count in listOf("mResumed", "mPaused", "mStarted", "mStopped")) {
            // setInt with a null target writes the static int fields, bringing every count back to
            // zero.
            AlarmLifeCycleHandler::class.java.getDeclaredField(count).apply { isAccessible = true }.setInt(null, 0)
        }
        val lifecycle = AlarmLifeCycleHandler()
        // The activity is only built, not created; it serves only as the argument to the lifecycle
        // callbacks.
        val screen = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get()
        // Built with true where the earlier client passed false; this test shows it disconnecting
        // when the only resumed activity pauses and reconnecting when it resumes.
        val client = WebSocketClient(configs, object : WebSocketClientListener {
            override fun onWebSocketReconnected() {}
        }, lifecycle, true) {}
        client.connect()
        waitFor("the connection") { client.socketSession.isConnected() }

        lifecycle.onActivityResumed(screen)
        // One resume followed by a pause leaves no activity showing.
        lifecycle.onActivityPaused(screen)
        waitFor("the background stop") { !client.socketSession.isConnected() }

        lifecycle.onActivityResumed(screen)
        waitFor("the foreground reconnection") { frontEnd.socketConnections == 2 && client.socketSession.isConnected() }
        // Pausing again keeps the resume and pause counts equal at the end of the test.
        lifecycle.onActivityPaused(screen)
        client.disconnect(true)
    }

    @Test
    fun requestConfigSendsJsonAndMultipartToTheFrontEnd() {
        val base = URL(frontEnd.start())
        val http = OkHttpClient()
        // The front end answers with a JSON echo of the method, path, token, token version, query
        // and body it received; the relative path arrives joined to the base with a leading slash.
        val json = RequestConfig(RequestMethodEnum.PUT, base, "api/devices/7/name", "jwt-1", "2",
            hashMapOf("force" to "true"), JSONObject().put("name", "Garage door"))
        val answer = JSONObject(http.newCall(json.toHttpRequest()).execute().body!!.string())
        assertEquals(listOf<Any>("PUT", "/api/devices/7/name", "jwt-1", "2", "true", "Garage door"), listOf(
            answer.getString("method"), answer.getString("path"), answer.getString("token"), answer.getString("tokenVersion"),
            answer.getJSONObject("query").getString("force"), answer.getJSONObject("body").getString("name")))

        val photo = RequestConfig(RequestMethodEnum.POST, base, "api/photos", "jwt-2", "2",
            multipartBody = mutableListOf(MultipartFormData("photo", "door.txt", "wooden".byteInputStream())))
        // Only the first part is read; the front end reports each part's field name, file name and
        // content.
        val part = JSONObject(http.newCall(photo.toHttpRequest()).execute().body!!.string()).getJSONArray("parts").getJSONObject(0)
        assertEquals(listOf("photo", "door.txt", "wooden"), listOf(part.getString("name"), part.getString("filename"), part.getString("content")))

        // A file name with no known type is sent without one.
        val log = RequestConfig(RequestMethodEnum.POST, base, "api/logs", "jwt-2", "2",
            multipartBody = mutableListOf(MultipartFormData("log", "app.log", "started".byteInputStream())))
        val logPart = JSONObject(http.newCall(log.toHttpRequest()).execute().body!!.string()).getJSONArray("parts").getJSONObject(0)
        assertEquals("started", logPart.getString("content"))
        val logFile = File.createTempFile("mobile", ".log").apply { writeText("started") }
        // With an empty Hashtable, the .log file is uploaded as a multipart body whose first part
        // carries no content type.
        val upload = HttpUtils.createHttpPostFile(base.toString(), Hashtable(), logFile).body as MultipartBody
        assertEquals(null, upload.part(0).body.contentType())

        // With the JWT cleared, the same request is refused by the front end with 401.
        json.jwt = ""
        assertEquals(401, http.newCall(json.toHttpRequest()).execute().code)
    }
}
