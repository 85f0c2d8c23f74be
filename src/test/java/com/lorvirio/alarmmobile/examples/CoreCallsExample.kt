/*
 * Calls core's networking code against local servers, one after another. First a RequestProcessor
 * sends an Echo request to MobileWebServicesServer and waits on a RecordingListener. Then a
 * RequestConfig is turned into an OkHttp request to FrontEndServer. Last, a WebSocketClient
 * connects to that server's socket path and waits for one event. Each server is closed by use when
 * its block ends, also when an exception is thrown.
 */
package com.lorvirio.alarmmobile.examples

import com.lorvirio.alarmmobile.core.AlarmLifeCycleHandler
import com.lorvirio.alarmmobile.core.EchoRequest
import com.lorvirio.alarmmobile.core.RecordingListener
import com.lorvirio.alarmmobile.core.ReleaseBuild
import com.lorvirio.alarmmobile.core.microapi.businessobject.RequestConfig
import com.lorvirio.alarmmobile.core.microapi.businessobject.RequestMethodEnum
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteOutageStatus
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessorClient
import com.lorvirio.alarmmobile.core.websocket.WebSocketClient
import com.lorvirio.alarmmobile.core.websocket.WebSocketClientListener
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketConfigs
import com.lorvirio.alarmmobile.stubs.server.FrontEndServer
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * core's calls that no program here reaches, against the local stand-ins: the event-pipe request processor, a
 * front-end request and the event socket. Run it with the README's command; it is an example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class CoreCallsExample {
    @Test
    fun callTheStandIns() {
        // The Echo handler answers with XML whose t attribute is the request's Text uppercased, so
        // "hello from the event pipe" should come back as "HELLO FROM THE EVENT PIPE". A request
        // without Text makes the !! throw.
        MobileWebServicesServer().on("Echo") { MobileWebServicesServer.xml("<echo t=\"${it["Text"]!!.uppercase()}\" />") }.use { services ->
            lateinit var processor: IRequestProcessor
            processor = RequestProcessor.newInstance(services.start(), object : RequestProcessorClient {
                override val shouldDeferRequest = false
                override val requestProcessor get() = processor
                override val buildConfigHelper: BuildConfigHelper = ReleaseBuild
            }, object : OffSiteRequestProcessor {
                override val offSiteOutageStatus = OffSiteOutageStatus(false, "")
            })
            val listener = RecordingListener()
            // The listener is attached before queueing, so the answer has a receiver whenever it
            // arrives.
            processor.queueRequest(EchoRequest("hello from the event pipe").also { it.listener = listener })
            listener.await()
            println("Event pipe answer: ${listener.response}")
        }
        FrontEndServer().use { frontEnd ->
            val base = frontEnd.start()
            val config = RequestConfig(RequestMethodEnum.POST, URL(base), "api/devices", "jwt", "2", body = JSONObject().put("name", "Porch"))
            // execute() is synchronous, and string() reads the whole body and closes it.
            println("Front end answer: " + OkHttpClient().newCall(config.toHttpRequest()).execute().body!!.string())

            val greeted = CountDownLatch(1)
            val socket = WebSocketClient(SocketConfigs(base.replace("http", "ws") + "/socket", "device-5", "2"),
                object : WebSocketClientListener {
                    override fun onWebSocketReconnected() {}
                }, AlarmLifeCycleHandler(), false) {}
            // Subscribing before connect keeps the first event from arriving unobserved. Each
            // event counts the latch down.
            socket.messagePublisher.subscribe { println("Socket event: ${it.msgJson}"); greeted.countDown() }
            socket.connect()
            // The wait returns after 10 seconds even if no event came, and the result is ignored,
            // so the example still disconnects and ends.
            greeted.await(10, TimeUnit.SECONDS)
            socket.disconnect(true)
        }
    }
}
