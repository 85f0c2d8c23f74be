/*
 * Defines a socket session that callers connect, disconnect and query for its state, with nullable
 * callbacks for its events.
 */
package com.lorvirio.alarmmobile.core.websocket

import com.lorvirio.alarmmobile.core.websocket.helpers.Reason

interface ISocketSession {
    var onConnected: (() -> Unit)?
    var onDisconnected: ((reason: Reason) -> Unit)?
    var onMessageReceived: ((message: Any) -> Unit)?
    var onConnectionError: ((error: Throwable?) -> Unit)?

    fun connect()
    fun disconnect()
    fun isConnected(): Boolean
}
