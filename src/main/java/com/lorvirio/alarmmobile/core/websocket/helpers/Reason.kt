package com.lorvirio.alarmmobile.core.websocket.helpers

/**
 * Why a socket session ended.
 */
sealed class Reason {
    object Terminated : Reason()
}
