/*
 * Models what a WebSocket connection reports: text or binary messages, the connection opening,
 * closure with a reason, and failure with its throwable.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

import okio.ByteString

sealed class SocketStateEvent {
    data class OnStringMessage(val message: String) : SocketStateEvent()
    data class OnByteMessage(val message: ByteString) : SocketStateEvent()
    object OnConnected : SocketStateEvent()
    data class OnClosed(val reason: Reason) : SocketStateEvent()
    data class OnFailure(val reason: Reason, val throwable: Throwable): SocketStateEvent()
}
