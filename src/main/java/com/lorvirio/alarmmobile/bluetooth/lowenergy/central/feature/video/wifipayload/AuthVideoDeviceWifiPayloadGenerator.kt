package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload

class AuthVideoDeviceWifiPayloadGenerator : VideoDeviceWifiPayloadGenerator {

    /**
     * Both payload variants go out with the password unencrypted, since the whole payload is
     * encrypted with the session key; the when has no else, so each new subtype must be added
     * here.
     */
    override suspend fun generateWifiPayload(payload: VideoDeviceWifiPayload): String {
        // Keep the payload as is, but with the password marked as not encrypted
        val wifiPayloadModel = when (payload) {
            is VideoDeviceWifiPayload.FusionDevicesWifiPayload -> payload.copy(isPasswordEncrypted = false)
            is VideoDeviceWifiPayload.ChiconyDevicesWifiPayload -> payload.copy(isPasswordEncrypted = false)
        }
        return wifiPayloadModel.toJson()
    }

}
