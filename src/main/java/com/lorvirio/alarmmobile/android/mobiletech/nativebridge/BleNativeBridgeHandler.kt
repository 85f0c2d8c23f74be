package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import com.lorvirio.alarmmobile.android.mobiletech.ble.data.WifiConnectionData
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraScanResult

/**
 * Entry points the native bridge calls for Bluetooth camera setup. Methods taking a completion
 * report their outcome through it as a NativeBridgeFeatureResponse. The validate methods take no
 * callback and return nothing.
 */
interface BleNativeBridgeHandler {
    fun validateBluetoothStatus()

    fun validateBluetoothPermsGranted()

    /**
     * Request Bluetooth permissions.
     *
     * @param completion Callback invoked with the result
     */
    fun executeRequestBluetoothPerms(completion: (NativeBridgeFeatureResponse) -> Unit)

    fun validateBluetoothEnabled()

    fun executeEnableBluetooth(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Reports whether Bluetooth is enabled and whether a camera is connected through the
     * completion.
     */
    fun executeGetBluetoothStatus(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Scan for nearby BLE cameras.
     *
     * @param completion Callback invoked with list of found cameras
     */
    fun executeScanForCameras(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Connect to a specific camera's GATT server.
     *
     * @param completion Callback invoked with connection result
     * @param cameraResult The camera to connect to
     */
    fun executeConnectToGatt(
        completion: (NativeBridgeFeatureResponse) -> Unit,
        cameraResult: CameraScanResult
    )

    /**
     * Disconnect from the currently connected camera's GATT server.
     */
    fun executeDisconnectFromGatt()

    /**
     * Scan for available WiFi networks from the connected camera.
     *
     * @param completion Callback invoked with available networks JSON
     */
    fun executeScanForNetworks(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Connect the camera to a specific WiFi network.
     *
     * @param completion Callback invoked with connection result
     * @param wifiData Manufacturer id and network payload of the WiFi network
     */
    fun executeConnectToNetwork(
        completion: (NativeBridgeFeatureResponse) -> Unit,
        wifiData: WifiConnectionData
    )

    /**
     * Passes the Bluetooth password entered for a camera. The completion receives the outcome.
     */
    fun executeOnBluetoothPasswordReceived(
        completion: (NativeBridgeFeatureResponse) -> Unit,
        blePassword: String
    )

    /**
     * Get supported sub-actions for this feature.
     *
     * @param completion Callback invoked with list of supported sub-actions
     */
    fun executeGetSupportedSubActions(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Clean up any resources used by the handler.
     */
    fun cleanUp()

    /**
     * Opens the app's permission settings. The completion receives the result of the request.
     */
    fun executeOpenPermissionSettings(completion: (NativeBridgeFeatureResponse) -> Unit)
}
