/*
 * Wraps a single string pA, empty when the JSON omits it.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Pake1Response(
	val pA: String = ""
)
