/*
 * Subscribes listeners to Bluetooth state changes, using a Context for registration.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.content.Context

interface BluetoothStateProvider {
    fun registerListener(listener: BluetoothStateListener, context: Context)
    fun unregisterListener(listener: BluetoothStateListener, context: Context)
}
