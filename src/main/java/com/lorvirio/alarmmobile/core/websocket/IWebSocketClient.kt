/*
 * Describes a web socket client that wraps an ISocketSession and publishes connection state and
 * messages through RxJava subjects.
 */
package com.lorvirio.alarmmobile.core.websocket

import com.lorvirio.alarmmobile.core.websocket.helpers.ConnectionState
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketMessage

import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

interface IWebSocketClient {
    var socketSession: ISocketSession
    /**
     * The BehaviorSubject replays the latest state to new subscribers, while the message
     * PublishSubject delivers only to current subscribers.
     */
    var statePublisher: BehaviorSubject<ConnectionState>
    var shouldStopWhenBackgrounded: Boolean
    var messagePublisher: PublishSubject<SocketMessage>

    fun connect(isReconnect: Boolean = false)
    fun disconnect(shouldStopService: Boolean = false)
}
