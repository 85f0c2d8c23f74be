/*
 * Reports whether the camera joined Wi-Fi, together with the current Bluetooth status.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class ConnectCameraToWifiData(
    val isConnectedToWifiSuccessfully: Boolean,
    val bleConnectionStatus: BleConnectionStatus,
)
