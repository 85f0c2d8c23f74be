/*
 * Holds the bleDeviceToken string, which has no default, so JSON must supply it.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BleVideoDeviceToken(
    val bleDeviceToken: String,
)
