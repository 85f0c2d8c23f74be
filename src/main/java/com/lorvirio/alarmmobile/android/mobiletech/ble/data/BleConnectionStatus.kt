/*
 * Adapter-enabled and device-connected flags, embedded in the connection, error, scan and Wi-Fi
 * results.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class BleConnectionStatus(
    val isBluetoothEnabled: Boolean,
    val isDeviceConnected: Boolean,
)
