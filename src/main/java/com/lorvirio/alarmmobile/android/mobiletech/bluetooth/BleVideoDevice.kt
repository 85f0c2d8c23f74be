/*
 * Holds a device's model name, MAC address and RSSI; data-class equality compares all three
 * fields.
 */
package com.lorvirio.alarmmobile.android.mobiletech.bluetooth

data class BleVideoDevice(
    val modelName: String,
    val macAddress: String,
    val rssi: Int
)
