/*
 * Callbacks fired when Bluetooth finishes turning on or off.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

interface BluetoothStateListener {
    fun onBluetoothEnabled()
    fun onBluetoothDisabled()
}
