/*
 * Turns one OkHttp web socket into an Rx stream of SocketStateEvents. Each subscription runs the
 * authentication behaviour, builds a request from the url, token and token version in
 * SocketConfigs, and opens its own socket, so two subscribers get two sockets. Listener callbacks
 * become onNext calls, a clean close also completes the stream, and unsubscribing closes the
 * socket.
 */
package com.lorvirio.alarmmobile.core.websocket

import com.lorvirio.alarmmobile.core.websocket.helpers.Reason
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketConfigs
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketStateEvent

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

import rx.Observable
import rx.Subscriber
import rx.subscriptions.Subscriptions

/**
 * Opens the web socket when subscribed and emits its events; unsubscribing closes it. The authentication behaviour runs
 * first, so it can refresh the token in [SocketConfigs] before the socket is opened with it.
 */
class WebSocketOnSubscribe(
    private val socketConfigs: SocketConfigs,
    private val client: OkHttpClient,
    private val authenticationBehavior: () -> Unit
) : Observable.OnSubscribe<SocketStateEvent> {

    override fun call(subscriber: Subscriber<in SocketStateEvent>) {
        // Runs synchronously on the subscribing thread, so SocketConfigs is read only after it
        // returns.
        authenticationBehavior()
        val request = Request.Builder()
            .url(socketConfigs.url)
            .header("Authorization", "Bearer ${socketConfigs.token}")
            .header("TokenVersion", socketConfigs.tokenVersion)
            .build()
        // OkHttp calls this listener on its own threads, so events reach the subscriber off the
        // subscribing thread.
        val webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                subscriber.onNext(SocketStateEvent.OnConnected)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                subscriber.onNext(SocketStateEvent.OnStringMessage(text))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                subscriber.onNext(SocketStateEvent.OnByteMessage(bytes))
            }

            // Answers the server's close frame with the same code, which lets OkHttp finish the
            // close handshake and then call onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            // Only a completed close ends the stream, with OnClosed sent before onCompleted.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                subscriber.onNext(SocketStateEvent.OnClosed(Reason.Terminated))
                subscriber.onCompleted()
            }

            // A failure is sent as an event, not through onError, so the stream stays open until
            // the subscriber unsubscribes.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                subscriber.onNext(SocketStateEvent.OnFailure(Reason.Terminated, t))
            }
        })
        // Closing an OkHttp socket that is already closing or closed returns false and does
        // nothing, so unsubscribing after onClosed does no harm.
        subscriber.add(Subscriptions.create { webSocket.close(NORMAL_CLOSURE, null) })
    }

    private companion object {
        /**
         * 1000 is the normal closure code of the WebSocket protocol.
         */
        const val NORMAL_CLOSURE = 1000
    }
}
