/*
 * Identifies a connected camera by its model name and MAC address.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class BleConnectionResult(
    val modelName: String,
    val macAddress: String,
)
