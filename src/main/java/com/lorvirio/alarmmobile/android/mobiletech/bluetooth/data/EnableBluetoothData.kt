/*
 * Value-compared record carrying a single flag for whether Bluetooth is enabled.
 */
package com.lorvirio.alarmmobile.android.mobiletech.bluetooth.data

data class EnableBluetoothData(
    val isBluetoothEnabled: Boolean
)
