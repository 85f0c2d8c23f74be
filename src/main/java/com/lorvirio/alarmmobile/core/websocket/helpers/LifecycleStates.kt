/*
 * Two singleton app lifecycle states, backgrounded or foregrounded, as a sealed type.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

sealed class LifecycleStates {
    object Backgrounded : LifecycleStates()
    object Foregrounded : LifecycleStates()
}
