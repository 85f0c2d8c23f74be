/*
 * Holds two strings, pB and cB, each empty if absent.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Pake2Response(
	val pB: String = "",
	val cB: String = "",
)
