/*
 * Maps a one-byte Wi-Fi scan status reported by the camera to one of three stages.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

/**
 * Status of the camera's Wi-Fi scan.
 */
enum class BleCameraWifiProvisioningScanStatus(
    val byte: Byte,
) {
    NOT_STARTED(0),
    IN_PROGRESS(1),
    FINISHED(2),
    ;

    companion object {
        /**
         * Returns null for any byte outside 0 to 2, such as 3 or -1.
         */
        fun fromByte(byte: Byte): BleCameraWifiProvisioningScanStatus? {
            return BleCameraWifiProvisioningScanStatus.entries.firstOrNull { it.byte == byte }
        }
    }
}
