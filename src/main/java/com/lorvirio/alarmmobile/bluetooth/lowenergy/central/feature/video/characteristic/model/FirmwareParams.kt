/*
 * Immutable JSON model of five session values plus a nested PBKDFParametersResponse, read and
 * written by FirmwareParamsJsonAdapter.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.PBKDFParametersResponse
import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so the adapter can fill absent fields from FirmwareParams().
 */
@JsonClass(generateAdapter = true)
data class FirmwareParams(
    val initiatorRandom: String = "",
    val responderRandom: String = "",
    val responderSessionId: Int = 0,
    val pbkdfParameters: PBKDFParametersResponse = PBKDFParametersResponse(),
    val gattVersion: String = "",
)
