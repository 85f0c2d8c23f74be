package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResultError
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleCentralGattCharacteristicListener

/**
 * Listener for BLE camera wifi provisioning events.
 */
interface BleCameraWifiProvisionerListener : BleCentralGattCharacteristicListener, BleCameraConnectionStateListener {

    /**
     * For each connect result, exactly one of these is called: cameraConnectedToWifiSuccessfully,
     * deviceWifiConnectionAttempted or cameraFailedToConnectToWifi. A missing result is reported
     * as a failure.
     */
    fun cameraConnectedToWifiSuccessfully()
    fun cameraFailedToConnectToWifi(error: BleCameraWifiConnectResultError)
    fun cameraScanResultsFromBleScan(cameraScanResults: List<CameraScanResult>)

    /**
     * Called when the camera reports that a wifi connection was attempted.
     */
    fun deviceWifiConnectionAttempted()

    fun onBleCameraTokenReceived(token: String)

    /**
     * Called when the wifi networks have been scanned.
     */
    fun onCameraScanWifiNetworksResultReceived(results: String)

    /**
     * Called when the camera scan wifi networks timeout is reached.
     */
    fun onCameraScanWifiNetworksTimeout()
    fun onConnectToWifiNetworkTimeout()
}
