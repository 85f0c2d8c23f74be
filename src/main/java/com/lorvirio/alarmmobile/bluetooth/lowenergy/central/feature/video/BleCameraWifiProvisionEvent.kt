package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResultError

/**
 * Describes events observed from the camera.
 */
sealed class BleCameraWifiProvisionEvent {
    /**
     * Encapsulates a scan result received from the camera, e.g. in JSON.
     */
    class CameraWifiNetworkScanResultReceived(val scanResult: String) : BleCameraWifiProvisionEvent()

    /**
     * Signals that the camera has successfully connected to a Wi-Fi network
     */
    object CameraConnectedToWifi : BleCameraWifiProvisionEvent()

    /**
     * Signals that camera network scan timed out.
     */
    object ScanWifiNetworkTimeout : BleCameraWifiProvisionEvent()

    /**
     * Signals that a scan result has been received from a BLE scan.
     */
    class CameraScanResultsFromBleScan(val cameraScanResults: List<CameraScanResult>): BleCameraWifiProvisionEvent()

    /**
     * Signals that WiFi connection attempt timed out.
     */
    object ConnectToWifiNetworkTimeout: BleCameraWifiProvisionEvent()

    /**
     * Signals that the camera has attempted and failed to connect to a Wi-Fi network
     */
    class CameraFailedToConnectToWifi(val error: BleCameraWifiConnectResultError) : BleCameraWifiProvisionEvent()

    /**
     * Signals that the "connect to Wi-Fi" command has been attempted on the camera.
     */
    object ConnectionToWifiNetworkAttempted: BleCameraWifiProvisionEvent()
}
