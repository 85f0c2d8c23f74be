/*
 * Defines the UUIDs of a camera's Wi-Fi connection GATT service and its payload, status and result
 * characteristics.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model

import java.util.UUID

object BleCameraWifiConnectServiceModel {
    private const val WIFI_CONNECTION_UUID_STRING = "49ed65c8-0650-440c-9305-f1928add75cc"

    private const val WIFI_CONNECTION_RESULT_CHAR_UUID_STRING = "168a4a58-2116-4aed-83f3-72414a68fd8b"
    private const val WIFI_CONNECTION_STATUS_CHAR_UUID_STRING = "a4626073-5598-42d8-969e-383a3f88246c"
    private const val WIFI_CONNECTION_PAYLOAD_CHAR_UUID_STRING = "af0b0ce4-c523-4388-84ec-a78c84c4d60d"

    /**
     * The public properties are listed in a different order from the private constants. Each one
     * pairs by name, for example CONNECT_RESULT_UUID comes from
     * WIFI_CONNECTION_RESULT_CHAR_UUID_STRING.
     */
    val SERVICE_UUID: UUID = UUID.fromString(WIFI_CONNECTION_UUID_STRING)
    val CONNECT_PAYLOAD_UUID: UUID = UUID.fromString(WIFI_CONNECTION_PAYLOAD_CHAR_UUID_STRING)
    val CONNECT_STATUS_UUID: UUID = UUID.fromString(WIFI_CONNECTION_STATUS_CHAR_UUID_STRING)
    val CONNECT_RESULT_UUID: UUID = UUID.fromString(WIFI_CONNECTION_RESULT_CHAR_UUID_STRING)
}
