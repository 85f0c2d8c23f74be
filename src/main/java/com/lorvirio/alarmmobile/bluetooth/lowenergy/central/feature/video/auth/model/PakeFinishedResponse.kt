/*
 * Carries the successStatus JSON flag as isSuccessful, which is false when the key is absent.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PakeFinishedResponse(
    @Json(name = "successStatus") val isSuccessful: Boolean = false,
)
