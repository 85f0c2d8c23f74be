package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload

class AuthVideoDeviceWifiPayloadGenerator : VideoDeviceWifiPayloadGenerator {

    /**
     * Both payload variants get authentication disabled; the when has no else, so each new subtype
     * must be added here.
     */
    override suspend fun generateWifiPayload(payload: VideoDeviceWifiPayload): String {
        // Keep the payload as is, but with authentication disabled
        val wifiPayloadModel = when (payload) {
            is VideoDeviceWifiPayload.FusionDevicesWifiPayload -> payload.copy(authenticationEnabled = false)
            is VideoDeviceWifiPayload.ChiconyDevicesWifiPayload -> payload.copy(authenticationEnabled = false)
        }
        return wifiPayloadModel.toJson()
    }

}
