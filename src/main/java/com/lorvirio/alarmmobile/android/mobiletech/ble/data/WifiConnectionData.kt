/*
 * Pairs a payload string with a manufacturer ID; data-class equality compares both fields.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class WifiConnectionData(
    val payload: String,
    val manufacturerId: Int
)
