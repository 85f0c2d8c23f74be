/*
 * Maps a camera's wifi connect result to one of three outcomes (connected, connection attempted,
 * or failed) and reports it through the provisioner's listeners and then on its provision event
 * flow.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResultError
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.deviceWifiConnectionAttempted
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.isSuccessful

/**
 * Action for handling the result of a wifi connection attempt.
 */
internal class WifiConnectResultAction(val connectResult: BleCameraWifiConnectResult?, val impl: BleCameraWifiProvisionerImpl) {
    suspend operator fun invoke() {
        // Success is tested first, so a result that also counts as attempted is reported as
        // connected; a null result fails both checks and reaches the failure branch.
        if (connectResult != null && connectResult.isSuccessful()) {
            impl.onEvent(impl.listeners) { cameraConnectedToWifiSuccessfully() }
            impl.wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.CameraConnectedToWifi)

        } else if (connectResult != null && connectResult.deviceWifiConnectionAttempted()) {
            impl.onEvent(impl.listeners) { deviceWifiConnectionAttempted() }
            impl.wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.ConnectionToWifiNetworkAttempted)
        } else { // some other error
            // The possibly null result is passed through, so a missing result is also turned into
            // an error value here.
            val error = BleCameraWifiConnectResultError.fromResult(connectResult)
            impl.onEvent(impl.listeners) { cameraFailedToConnectToWifi(error) }
            impl.wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.CameraFailedToConnectToWifi(error))
        }
    }
}
