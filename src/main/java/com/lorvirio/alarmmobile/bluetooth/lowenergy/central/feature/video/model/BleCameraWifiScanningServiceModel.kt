/*
 * Provides the UUIDs of a camera's Wi-Fi scanning service and its characteristics, plus the single
 * byte value START_SCAN_VALUE.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model

import java.util.UUID

object BleCameraWifiScanningServiceModel {
    private const val WIFI_SCANNING_UUID_STRING = "e9e2ece3-f02a-4deb-ba95-5f0b0f91c244"
    private const val SCAN_CHAR_UUID_STRING = "761c22f1-5957-49ea-905b-229a664333f4"
    private const val SCAN_RESULT_CHAR_UUID_STRING = "9e0498e5-e9c3-45d4-a6d9-c11d257eea3e"
    /**
     * The status and chunk-count strings differ only in their second group. Swapping them would
     * still compile and parse, so check which property each handler reads.
     */
    private const val SCAN_STATUS_RESULT_CHAR_UUID_STRING = "effea5ca-736f-11ee-b962-0242ac120002"
    private const val SCAN_CHUNK_COUNT_CHAR_UUID_STRING = "effea5ca-abcd-11ee-b962-0242ac120002"

    val SERVICE_UUID: UUID = UUID.fromString(WIFI_SCANNING_UUID_STRING)
    val SCAN_UUID: UUID = UUID.fromString(SCAN_CHAR_UUID_STRING)
    val SCAN_RESULT_UUID: UUID = UUID.fromString(SCAN_RESULT_CHAR_UUID_STRING)
    val SCAN_STATUS_UUID: UUID = UUID.fromString(SCAN_STATUS_RESULT_CHAR_UUID_STRING)
    val SCAN_CHUNK_COUNT: UUID = UUID.fromString(SCAN_CHUNK_COUNT_CHAR_UUID_STRING)

    /**
     * A val ByteArray still has mutable contents. Every reader shares this one array, so writing
     * to its element changes the value seen everywhere.
     */
    val START_SCAN_VALUE: ByteArray = byteArrayOf(1)
}
