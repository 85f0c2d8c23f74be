/*
 * Singleton connection states: Connecting, Connected, Disconnecting, Disconnected or Failed. Being
 * objects, they can be compared by identity.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

sealed class ConnectionState {
    object Connecting : ConnectionState()
    object Connected : ConnectionState()
    object Disconnecting : ConnectionState()
    object Disconnected : ConnectionState()
    object Failed : ConnectionState()
}
