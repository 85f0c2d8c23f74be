/*
 * Wraps one socket session in reactive streams, reconnects after disconnections with growing
 * delays, and can disconnect once the app has stayed in the background too long. Session callbacks
 * push states into stateSubject and messages into msgSubject, and both are forwarded to the public
 * statePublisher and messagePublisher. Listeners on statePublisher reset the retry count on
 * Connected and schedule retryConnection after a delay on Disconnected. Each reconnect tears
 * everything down through disconnect, then rebuilds the subjects, session and subscriptions in
 * setup before connecting again. The lifecycle subscription outlives these rebuilds and starts or
 * cancels the background timer.
 */
package com.lorvirio.alarmmobile.core.websocket

import com.lorvirio.alarmmobile.core.AlarmLifeCycleHandler
import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.core.websocket.helpers.ConnectionState
import com.lorvirio.alarmmobile.core.websocket.helpers.LifecycleStates
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketConfigs
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketMessage

import java.util.concurrent.TimeUnit

import kotlin.math.pow

import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

class WebSocketClient(
    private val socketConfigs: SocketConfigs,
    private val webSocketClientListener: WebSocketClientListener,
    private val alarmLifeCycleHandler: AlarmLifeCycleHandler,
    shouldStopWhenBackgrounded: Boolean = true,
    private val socketAuthenticationBehavior: () -> Unit) : IWebSocketClient {
    /**
     * Turning this on while the app is already in the background starts the disconnect timer at
     * once. Turning it off cancels any pending timer and reconnects if the session is down.
     */
    override var shouldStopWhenBackgrounded: Boolean = shouldStopWhenBackgrounded
        set(shouldStop) {
            field = shouldStop
            if (shouldStop) {
                if (!AlarmLifeCycleHandler.isApplicationInForeground()) {
                    beginBackgroundTimer()
                }
            } else {
                backgroundTimerSubscription?.unsubscribe()
                if (!socketSession.isConnected()) {
                    reconnect()
                }
            }
        }
    /**
     * The public streams get new instances on every setup call, so holders of an old reference
     * stop seeing updates after a reconnect.
     */
    override lateinit var statePublisher: BehaviorSubject<ConnectionState>
    /**
     * This is the internal source fed by session callbacks, and it is forwarded into
     * statePublisher.
     */
    private lateinit var stateSubject: BehaviorSubject<ConnectionState>
    override lateinit var messagePublisher: PublishSubject<SocketMessage>
    private lateinit var msgSubject: PublishSubject<SocketMessage>
    override lateinit var socketSession: ISocketSession
    private lateinit var subscriptions: CompositeSubscription
    /**
     * This is created once and kept across setup calls. It is unsubscribed when disconnect is
     * asked to stop the service, or in finalize.
     */
    lateinit var lifecycleSubscription: Subscription
    /**
     * Counts consecutive reconnect attempts and drives getCurrentDelay. It is reset to zero on
     * Connected or when the app returns to the foreground.
     */
    private var numRetries: Int = 0
    private var backgroundTimerSubscription: Subscription? = null

    init {
        setup()
    }

    // Exponential backoff with random jitter, capped at the configured maximum interval
    private fun getCurrentDelay(): Long {
        // With numRetries = 3 the base is 8 seconds, and jitter from [0, 1) gives, for example,
        // 8.4. With maxRetryIntervalSeconds = 5 the min yields 5.0, which is then converted to
        // milliseconds.
        var currentDelay = 2.0.pow(numRetries)
        currentDelay += Math.random()

        val maxRetryInterval = socketConfigs.maxRetryIntervalSeconds.toDouble()
        currentDelay = Math.min(currentDelay, maxRetryInterval)

        return (currentDelay * BaseDateUtils.MILLISECONDS_IN_A_SECOND).toLong()
    }

    internal fun getBackgroundTimerSubscription(): Subscription? {
        return backgroundTimerSubscription
    }

    internal fun setBackgroundTimerSubscription(backgroundTimerSubscription: Subscription?) {
        this.backgroundTimerSubscription = backgroundTimerSubscription
    }

    /**
     * Callbacks are attached only after the new session exists, and connection listeners only
     * after the new publishers exist, so this order must hold.
     */
    private fun setup() {
        statePublisher = BehaviorSubject.create()
        messagePublisher = PublishSubject.create()
        socketSession = SocketSession(socketConfigs, socketAuthenticationBehavior)
        stateSubject = BehaviorSubject.create()
        msgSubject = PublishSubject.create()
        subscriptions = CompositeSubscription()

        setSessionCallbacks()
        subscribeToConnectionEvents()
    }

    protected fun finalize() {
        subscriptions.clear()
        messagePublisher.onCompleted()
        lifecycleSubscription.unsubscribe()
    }

    private fun setSessionCallbacks() {
        socketSession.onConnected = {
            stateSubject.onNext(ConnectionState.Connected)
        }

        // Completing stateSubject also completes statePublisher through the forwarding
        // subscription. No later states reach the old publisher until setup creates new subjects.
        socketSession.onDisconnected = {
            stateSubject.onNext(ConnectionState.Disconnected)
            stateSubject.onCompleted()
        }

        socketSession.onMessageReceived = { result ->
            processMessage(result)
        }

        // Unlike onDisconnected, an error leaves the subject open, so the Disconnected state can
        // still reach the retry listener.
        socketSession.onConnectionError = {
            BaseLogger.pe("Socket connection error: ${it?.message}")
            stateSubject.onNext(ConnectionState.Disconnected)
        }
    }

    private fun subscribeToConnectionEvents() {
        // Clearing first drops listeners left in the container before new ones are added.
        subscriptions.clear()
        listenForConnection()
        listenForDisconnection()
        listenForAppLifecycleEvents()
        // The forwarding into statePublisher is added last, so the listeners above are already
        // attached when the first forwarded state arrives.
        subscriptions.add(stateSubject
            .doOnError { throwable ->
                BaseLogger.pe("Error subscribing statePublisher: ${throwable.message}")
                disconnect()
            }
            .subscribe(statePublisher))
        subscriptions.add(msgSubject
            .doOnError { throwable ->
                BaseLogger.pe("Error subscribing messagePublisher: ${throwable.message}")
                disconnect()
            }
            .subscribe(messagePublisher))
    }

    private fun listenForConnection() {
        val subscription = statePublisher
            .filter { it == ConnectionState.Connected }
            .subscribe({
                numRetries = 0
            }, { throwable ->
                BaseLogger.pe("Error connecting socket: ${throwable.message}")
                disconnect()
            })

        subscriptions.add(subscription)
    }

    private fun listenForDisconnection() {
        // The delay is computed once, when this subscription is built. Because retryConnection
        // increments numRetries before reconnect rebuilds it, each later disconnection waits
        // longer.
        val subscription = statePublisher
            .filter { it == ConnectionState.Disconnected }
            .delay(getCurrentDelay(), TimeUnit.MILLISECONDS)
            .subscribe({
                retryConnection()
            }, { throwable ->
                BaseLogger.pe("Error disconnecting socket: ${throwable.message}")
                disconnect()
            })

        subscriptions.add(subscription)
    }

    fun retryConnection() {
        backgroundTimerSubscription?.unsubscribe()
        // With maxRetries = 3, three reconnects are attempted across disconnections that have no
        // Connected between them. On the fourth disconnection numRetries is 3, so the client
        // disconnects instead.
        if (numRetries < socketConfigs.maxRetries) {
            BaseLogger.i("Reattempting socket connection")
            numRetries++
            reconnect()
        } else {
            BaseLogger.i("Max retries reached, closing socket connection")
            disconnect()
        }
    }

    internal fun reconnect() {
        // Disconnect first clears the old subscriptions and completes the old message stream. Then
        // setup builds fresh ones, and connect(true) marks the attempt as a reconnection for the
        // listener.
        disconnect()
        setup()
        connect(true)
    }

    private fun listenForAppLifecycleEvents() {
        // A single live lifecycle subscription is kept across repeated setup calls, so reconnects
        // do not stack lifecycle observers.
        if (this::lifecycleSubscription.isInitialized &&
            !lifecycleSubscription.isUnsubscribed) {
            return
        }

        lifecycleSubscription = alarmLifeCycleHandler.listenForLifecycle(object : Subscriber<LifecycleStates>() {
            override fun onCompleted() {
                backgroundTimerSubscription?.unsubscribe()
                disconnect()
            }

            override fun onError(throwable: Throwable) {
                backgroundTimerSubscription?.unsubscribe()
                disconnect()
            }

            override fun onNext(state: LifecycleStates) {
                // When the flag is off, lifecycle events are ignored and any running timer is left
                // alone.
                if (shouldStopWhenBackgrounded) {
                    backgroundTimerSubscription?.unsubscribe()
                    when(state) {
                        LifecycleStates.Backgrounded -> {
                            beginBackgroundTimer()
                        }
                        LifecycleStates.Foregrounded -> {
                            if (!socketSession.isConnected()) {
                                // Returning to the foreground restarts the backoff from its
                                // shortest delay.
                                this@WebSocketClient.numRetries = 0
                                reconnect()
                            }
                        }
                    }
                }
            }
        })
    }

    override fun connect(isReconnect: Boolean) {
        // Connecting is pushed straight into statePublisher rather than through stateSubject.
        statePublisher.onNext(ConnectionState.Connecting)
        doConnect(isReconnect)
    }

    override fun disconnect(shouldStopService: Boolean) {
        try {
            if (shouldStopService) {
                lifecycleSubscription.unsubscribe()
            }

            // Any exception in these steps is logged and swallowed, so disconnect never throws to
            // its caller.
            stateSubject.onNext(ConnectionState.Disconnecting)
            socketSession.disconnect()
            subscriptions.clear()
            messagePublisher.onCompleted()
        } catch (e: Exception) {
            BaseLogger.pe("Failed to disconnect from the WebSocket service. ${e.message}")
        }
    }

    private fun doConnect(isReconnect: Boolean) {
        try {
            socketSession.connect()

            // The listener is notified only when isReconnect is true and the session connect call
            // returned without throwing.
            if (isReconnect) {
                webSocketClientListener.onWebSocketReconnected()
            }
        } catch (e: Exception) {
            // Failed is neither Connected nor Disconnected, so by itself it triggers neither
            // listener.
            stateSubject.onNext(ConnectionState.Failed)
            BaseLogger.pe("Failed to connect to the WebSocket service. ${e.message}")
        }
    }

    private fun processMessage(result: Any?) {
        BaseLogger.pd("Processing socket message: $result")
        try {
            // An exception while building the message is logged and the message is dropped, so one
            // bad payload does not end msgSubject.
            val message = SocketMessage(result)
            msgSubject.onNext(message)
        } catch (e: Throwable) {
            BaseLogger.pe("Failed to process WebSocket message. ${e.message}")
        }
    }

    internal fun beginBackgroundTimer() {
        // The stored reference is replaced without cancelling an earlier timer, so callers cancel
        // first. After maxBackgroundSeconds seconds the client disconnects.
        backgroundTimerSubscription = Observable.timer(socketConfigs.maxBackgroundSeconds.toLong(), TimeUnit.SECONDS)
            .subscribe({
                disconnect()
            }, { throwable ->
                BaseLogger.pe("Error disconnecting socket after app is backgrounded: ${throwable.message}")
            })
    }
}
