/*
 * Immutable JSON model of five session values whose moduleVersion defaults to
 * BleCameraVersioningUtils.MODULE_VERSION, read and written by MobileParamsJsonAdapter.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.BleCameraVersioningUtils
import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so an empty JSON object still decodes.
 */
@JsonClass(generateAdapter = true)
data class MobileParams(
    val initiatorRandom: String = "",
    val initiatorSessionId: Int = 0,
    val passcodeId:Int = 0,
    val hasPBKDFParameters:Boolean = false,
    val moduleVersion:String = BleCameraVersioningUtils.MODULE_VERSION
)
