/*
 * Narrows a camera Wi-Fi connection result to its error cases. Each entry reuses the matching
 * result byte as its error code, so lookup only compares bytes.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

/**
 * Error representation of the camera's Wi-Fi connection result.
 */
enum class BleCameraWifiConnectResultError(
    val errorCode: Byte,
) {
    UNKNOWN_ERROR(BleCameraWifiConnectResult.UNKNOWN_ERROR.byte),

    // Accepted, attempted and connected results have no entry here.
    GENERIC_ERROR(BleCameraWifiConnectResult.GENERIC_ERROR.byte),
    UNAUTHORIZED(BleCameraWifiConnectResult.UNAUTHORIZED.byte),
    VALIDATION_ERROR(BleCameraWifiConnectResult.VALIDATION_ERROR.byte),
    PAYLOAD_PARSING_ERROR(BleCameraWifiConnectResult.PAYLOAD_PARSING_ERROR.byte),
    FAILED_CONNECTION(BleCameraWifiConnectResult.FAILED_CONNECTION.byte),
    CONNECTION_TIMED_OUT(BleCameraWifiConnectResult.CONNECTION_TIMED_OUT.byte),
    ;
    companion object {
        /**
         * FAILED_CONNECTION (5) maps to FAILED_CONNECTION. A null result, or a non-error one such
         * as REQUEST_ACCEPTED (0), matches nothing and becomes UNKNOWN_ERROR.
         */
        fun fromResult(result: BleCameraWifiConnectResult?): BleCameraWifiConnectResultError {
            return BleCameraWifiConnectResultError.entries
                .firstOrNull { it.errorCode == result?.byte }
                ?: UNKNOWN_ERROR
        }
    }
}
