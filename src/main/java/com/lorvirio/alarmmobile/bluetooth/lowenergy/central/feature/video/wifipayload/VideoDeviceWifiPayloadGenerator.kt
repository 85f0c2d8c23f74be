/*
 * Contract for the suspending conversion of a video device Wi-Fi payload into a string.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload

interface VideoDeviceWifiPayloadGenerator {
    suspend fun generateWifiPayload(payload: VideoDeviceWifiPayload): String
}
