package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

/**
 * Result reported by the camera for a Wi-Fi connection request.
 */
enum class BleCameraWifiConnectResult(
    val byte: Byte,
) {
    /**
     * UNKNOWN_ERROR is -1, outside the 0..9 range used by the other results.
     */
    UNKNOWN_ERROR(-1),
    REQUEST_ACCEPTED(0),
    GENERIC_ERROR(1),
    UNAUTHORIZED(2),
    VALIDATION_ERROR(3),
    PAYLOAD_PARSING_ERROR(4),
    FAILED_CONNECTION(5),
    WIFI_CONNECTED(6),
    VPN_CONNECTED(7),
    CONNECTION_TIMED_OUT(8),
    CONNECTION_ATTEMPTED(9),
    ;

    companion object {
        /**
         * Returns null for any byte without an entry, e.g. 10.
         */
        fun fromByte(byte: Byte): BleCameraWifiConnectResult? {
            return BleCameraWifiConnectResult.entries.firstOrNull { it.byte == byte }
        }
    }
}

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
