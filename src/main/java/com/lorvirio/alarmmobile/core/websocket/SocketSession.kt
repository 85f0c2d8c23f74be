/*
 * Wraps a web socket stream in an RxJava session and turns its state events into the
 * ISocketSession callbacks. connect subscribes one shared observer to an observable built on
 * WebSocketOnSubscribe. That work runs on the io scheduler and events arrive on the computation
 * scheduler, so every callback runs there. Two atomic flags are shared: isSubscribed decides
 * whether connect subscribes, and isConnected tracks the live link.
 */
package com.lorvirio.alarmmobile.core.websocket

import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.core.websocket.helpers.Reason
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketConfigs
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketStateEvent

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient

import rx.Observable
import rx.Observer
import rx.Subscription
import rx.schedulers.Schedulers

class SocketSession(
    socketConfigs: SocketConfigs,
    authenticationBehavior: () -> Unit
) : ISocketSession {

    override var onConnected: (() -> Unit)? = null
    override var onDisconnected: ((reason: Reason) -> Unit)? = null
    override var onMessageReceived: ((message: Any) -> Unit)? = null
    override var onConnectionError: ((error: Throwable?) -> Unit)? = null

    /**
     * Set true only by an OnConnected event, and cleared by every close, failure, stream end and
     * disconnect.
     */
    private val isConnected = AtomicBoolean(false)
    /**
     * Set by connect and cleared only by disconnect. After the stream fails or completes, connect
     * does nothing until disconnect runs.
     */
    private val isSubscribed = AtomicBoolean(false)

    /**
     * Built once, so each subscription reuses the same WebSocketOnSubscribe and OkHttpClient
     * instances; events arriving without downstream demand are dropped.
     */
    private var socketObservable: Observable<SocketStateEvent> = Observable
        .create<SocketStateEvent>(
            WebSocketOnSubscribe(socketConfigs, OkHttpClient(), authenticationBehavior)
        )
        .onBackpressureDrop()
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.computation())

    /**
     * One subscriber serves the whole session, through a new subscription on each connect; every
     * ending path (completion, error, close, failure) clears isConnected.
     */
    private val subscriber = object : Observer<SocketStateEvent> {
        override fun onCompleted() {
            isConnected.set(false)
        }

        override fun onError(e: Throwable) {
            isConnected.set(false)
            BaseLogger.e("Web socket error: ${e.message}")
        }

        override fun onNext(socketStateEvent: SocketStateEvent) {
            when (socketStateEvent) {
                is SocketStateEvent.OnConnected -> {
                    isConnected.set(true)
                    onConnected?.invoke()
                }
                is SocketStateEvent.OnByteMessage -> {
                    // Byte and string payloads both reach onMessageReceived as Any, so the handler
                    // tells them apart by type.
                    onMessageReceived?.invoke(socketStateEvent.message)
                }
                is SocketStateEvent.OnStringMessage -> {
                    onMessageReceived?.invoke(socketStateEvent.message)
                }
                is SocketStateEvent.OnClosed -> {
                    isConnected.set(false)
                    onDisconnected?.invoke(
                        socketStateEvent.reason
                    )
                }
                is SocketStateEvent.OnFailure -> {
                    isConnected.set(false)
                    onConnectionError?.invoke(socketStateEvent.throwable)
                }
            }
        }
    }

    private var subscription: Subscription? = null

    override fun connect() {
        // In this case, I'm allowing subscribers to add a subscription only if not already
        // subscribed
        if (isSubscribed.compareAndSet(false, true)) {
            // A stream error first reaches onConnectionError as an OnFailure with
            // Reason.Terminated and a generic throwable, then onError logs the original message.
            subscription = socketObservable
                .doOnError { throwable ->
                    subscriber.onNext(
                        SocketStateEvent.OnFailure(
                            reason = Reason.Terminated,
                            throwable = Throwable("Error when subscribing during SocketSession.connect")
                        )
                    )
                }
                .subscribe(subscriber)
        }
    }

    override fun disconnect() {
        // Both flags are cleared before unsubscribing, so isConnected reads false and a later
        // connect can subscribe again at once.
        isSubscribed.set(false)
        isConnected.set(false)
        // Null when connect never subscribed; the safe call then does nothing.
        subscription?.unsubscribe()
    }

    override fun isConnected() = isConnected.get()

}
