/*
 * Holds the fixed UUIDs of a camera's authentication GATT service and its characteristics, parsed
 * once into java.util.UUID values. Only the parsed UUID properties are public, so callers compare
 * against UUID objects rather than strings.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model

import java.util.UUID

object BleCameraAuthServiceModel {
    /**
     * A malformed string in any of these constants makes UUID.fromString throw while the object
     * initializes, so the first access to any property fails.
     */
    private const val AUTH_SERVICE_UUID_STRING = "70271b5d-9a24-431c-9d57-b4d8178be632"

    private const val RSA_PUBLIC_KEY_CHAR_UUID_STRING = "71259ab4-a10a-4864-bc19-c747a42776a8"
    private const val BLE_TOKEN_CHAR_UUID_STRING = "86ec1df6-de9d-4902-9c30-82a667866c0c"
    private const val MOBILE_PARAMS_CHAR_UUID_STRING = "8e851dcf-e997-4eaf-a207-d03e1d26d316"
    private const val FIRMWARE_PARAMS_CHAR_UUID_STRING = "3672a718-bee9-412d-905e-90e8e36a0998"
    private const val PAKE_1_CHAR_UUID_STRING = "9c5e38c1-7a36-4a70-9196-a92b1dbc409a"
    private const val PAKE_2_CHAR_UUID_STRING = "64548e48-b917-4a30-9dd9-34f702a55431"
    private const val PAKE_3_CHAR_UUID_STRING = "1d64908b-bdf9-4d25-9f08-8e4d1b2eea67"
    private const val PAKE_FINISHED_CHAR_UUID_STRING = "8d8ac044-7c6a-43fb-987f-9d9346fd6ce8"

    /**
     * These are evaluated in declaration order when the object first loads. Every later lookup
     * reuses the same UUID instance without parsing the string again.
     */
    val SERVICE_UUID: UUID = UUID.fromString(AUTH_SERVICE_UUID_STRING)
    val RSA_PUBLIC_KEY_UUID: UUID = UUID.fromString(RSA_PUBLIC_KEY_CHAR_UUID_STRING)
    val BLE_TOKEN_UUID: UUID = UUID.fromString(BLE_TOKEN_CHAR_UUID_STRING)
    val MOBILE_PARAMS_UUID: UUID = UUID.fromString(MOBILE_PARAMS_CHAR_UUID_STRING)
    val FIRMWARE_PARAMS_UUID: UUID = UUID.fromString(FIRMWARE_PARAMS_CHAR_UUID_STRING)
    val PAKE_1_UUID: UUID = UUID.fromString(PAKE_1_CHAR_UUID_STRING)
    val PAKE_2_UUID: UUID = UUID.fromString(PAKE_2_CHAR_UUID_STRING)
    val PAKE_3_UUID: UUID = UUID.fromString(PAKE_3_CHAR_UUID_STRING)
    val PAKE_FINISHED_UUID: UUID = UUID.fromString(PAKE_FINISHED_CHAR_UUID_STRING)
}
