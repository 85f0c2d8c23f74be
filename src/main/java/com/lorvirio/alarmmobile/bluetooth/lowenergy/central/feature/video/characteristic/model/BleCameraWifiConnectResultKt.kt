@file:JvmName("BleCameraWifiConnectResultKt")

package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

/**
 * True when the Wi-Fi connection succeeded; a VPN connection counts as success as well.
 */
fun BleCameraWifiConnectResult.isSuccessful(): Boolean {
    return this == BleCameraWifiConnectResult.WIFI_CONNECTED ||
        this == BleCameraWifiConnectResult.VPN_CONNECTED
}

/**
 * Only CONNECTION_ATTEMPTED counts. This is separate from isSuccessful, which needs a Wi-Fi or VPN
 * connection.
 */
fun BleCameraWifiConnectResult.deviceWifiConnectionAttempted(): Boolean {
    return this == BleCameraWifiConnectResult.CONNECTION_ATTEMPTED
}
