/*
 * Bundles the networks text with a connection status in one value holder whose properties are both
 * read-only.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class ScanNetworksFromCameraData(
    val networks: String,
    val bleConnectionStatus: BleConnectionStatus
)
