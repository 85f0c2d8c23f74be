/*
 * Lets callers react when the web socket client performs a reconnect.
 */
package com.lorvirio.alarmmobile.core.websocket

interface WebSocketClientListener {
    fun onWebSocketReconnected()
}
