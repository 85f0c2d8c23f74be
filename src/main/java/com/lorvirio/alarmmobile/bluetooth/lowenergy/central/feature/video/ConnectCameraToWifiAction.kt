/*
 * Turns a wifi payload model into its generated form and hands it, with the timeout, to the
 * provisioner to send to the camera.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload.VideoDeviceWifiPayloadGenerator

internal class ConnectCameraToWifiAction(
    private val generator: VideoDeviceWifiPayloadGenerator,
    private val payload: VideoDeviceWifiPayload,
    private val impl: BleCameraWifiProvisionerImpl,
    private val timeoutDuration: Long
) {
    suspend operator fun invoke() {
        // The payload is generated first, so the provisioner receives the generated value rather
        // than the model passed in.
        val wifiPayload = generator.generateWifiPayload(payload)
        impl.connectCameraToWifi(wifiPayload, timeoutDuration)
    }
}
