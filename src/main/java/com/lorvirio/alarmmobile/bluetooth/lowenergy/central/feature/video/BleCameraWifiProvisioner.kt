package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerIntermediary

import kotlinx.coroutines.flow.Flow

/**
 * Entry point for talking to the camera. The methods here are sequential in nature. The caller must
 * call one after another.
 */
interface BleCameraWifiProvisioner: BleCentralManagerIntermediary, BleCameraConnector {

    /**
     * Used for creating a flow to subscribe to multiple events from the device.
     */
    val wifiProvisionEventFlow: Flow<BleCameraWifiProvisionEvent>

    /**
     * Initiates BLE scanning for cameras.
     */
    fun findCameraListOverBle(cameraAccumulatedScanConfig: CameraAccumulatedScanConfig = CameraAccumulatedScanConfig())

    /**
     * Connects to a camera using Gatt, so that you can establish characteristics to query and write
     * in subsequent steps.
     */
    fun connectToCameraGatt(cameraScanResult: CameraScanResult)

    /**
     * Once you have a connected camera Gatt bridge, you can trigger a scan of Wi-Fi networks from the
     * camera.
     */
    fun startScanningWifiNetworksFromCamera(timeoutDuration: Long = 30_000)

    /**
     * Once you have received a list of Wi-Fi networks from the camera scan, you can then connect to a
     * network using the given payload.
     */
    fun connectCameraToWifi(wifiPayload: VideoDeviceWifiPayload, timeoutDuration: Long = 60_000)

    /**
     * Terminates an active Gatt connection.
     */
    fun closeGattConnection()

    /**
     * Register a listener for Wi-Fi provisioning events from the camera.
     */
    fun registerListener(listener: BleCameraWifiProvisionerListener)

    /**
     * Unregister a listener.
     */
    fun unregisterListener(listener: BleCameraWifiProvisionerListener)

    /**
     * Stops an ongoing BLE scan.
     */
    fun stopBleScan()
}
