/*
 * Outcome of a connection attempt: an optional token and camera identity, plus the Bluetooth
 * status.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class BleConnectionData(
    val bleToken: String? = null,
    val connectionResult: BleConnectionResult? = null,
    val bleConnectionStatus: BleConnectionStatus
)
