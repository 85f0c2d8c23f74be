/*
 * Bridges native-bridge feature requests to a BLE camera Wi-Fi provisioner. Each public method
 * stores one completion callback and starts a provisioner operation. The matching listener event
 * then answers that callback once. The handler registers itself as the provisioner's listener on
 * construction and unregisters in cleanup, so every event comes back through the override methods.
 * Requests go in a set order: scan for cameras, connect to a camera's GATT, send the BLE password
 * while the provisioner is authenticating, have the camera scan Wi-Fi networks, then send network
 * credentials parsed from JSON. Every response carries a BleConnectionStatus built from the
 * Bluetooth validator and the provisioner's connection state.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import android.bluetooth.le.ScanResult
import android.content.Context

import com.lorvirio.alarmmobile.android.mobiletech.MobileTechLogger
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleConnectionData
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleConnectionErrorData
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleConnectionResult
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleConnectionStatus
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleScanData
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.ConnectCameraToWifiData
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.ScanNetworksFromCameraData
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.WifiConnectionData
import com.lorvirio.alarmmobile.android.mobiletech.bluetooth.BleVideoDevice
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.utils.video.VideoDeviceManufacturerEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.utils.video.WifiNetworkItem
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidator
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraConnectionStateEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisioner
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisionerImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisionerListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraAccumulatedScanConfig
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraScanResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResultError
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload

import java.util.UUID

import org.json.JSONObject

/**
 * Handles BLE Camera Installation operations.
 *
 * This class manages the lifecycle of BLE camera provisioning including:
 * - Scanning for BLE cameras
 * - Connecting to camera GATT
 * - Scanning for WiFi networks from the camera
 * - Connecting camera to WiFi network
 *
 * @param context The context used for BLE operations
 * @property bluetoothValidator Validator for Bluetooth permissions and state
 */
class BleCameraInstallationHandler(
    context: Context,
    private val bluetoothValidator: BluetoothValidator
) : BleCameraWifiProvisionerListener {
    /**
     * Single pending response slot. Each public request overwrites it, so an earlier unanswered
     * callback is dropped. invokeNativeBridgeCompletion clears it after one use, so later events
     * with nothing pending are ignored.
     */
    private var completion: ((NativeBridgeFeatureResponse) -> Unit)? = null
    private val bleProvisioner: BleCameraWifiProvisioner = BleCameraWifiProvisionerImpl.getInstance(context)
    /**
     * Set only by connectToCameraGatt. onConnectedToCamera reads it, so that call must come first
     * or the lateinit access throws.
     */
    private lateinit var camera: CameraScanResult

    companion object {
        /**
         * JSON keys that jsonToWifiNetworkItem reads from the network payload string sent with
         * connectCameraToNetwork.
         */
        private const val SSID = "SSID"
        private const val PASSWORD = "key"
        private const val ENCRYPTION_TYPE = "encryptionType"
        private const val IS_PASSWORD_ENCRYPTED = "keyEncrypted"

        /**
         * Maps a provisioner scan result to the device shape returned to the caller, keeping only
         * name, MAC and RSSI.
         */
        private fun toBtVideoDevice(cameraScanResult: CameraScanResult): BleVideoDevice {
            return BleVideoDevice(
                modelName = cameraScanResult.cameraName,
                macAddress = cameraScanResult.cameraMac,
                rssi = cameraScanResult.rssi
            )
        }
    }

    init {
        // Because registration happens in init, events can arrive as soon as the object exists;
        // cleanup is the matching unregister.
        bleProvisioner.registerListener(this)
    }

    /**
     * Scans for nearby BLE cameras.
     *
     * @param completion Callback invoked with the scan results
     */
    fun scanForBluetoothCameras(completion: (NativeBridgeFeatureResponse) -> Unit) {
        this.completion = completion
        // Answered by cameraScanResultsFromBleScan on success, or with an empty list by
        // onScanFailed or onScanTimedOut.
        bleProvisioner.findCameraListOverBle(CameraAccumulatedScanConfig())
    }

    /**
     * Connects to a specific camera's GATT server.
     *
     * @param camera The camera to connect to
     * @param completion Callback invoked with the connection result
     */
    fun connectToCameraGatt(
        camera: CameraScanResult,
        completion: (NativeBridgeFeatureResponse) -> Unit
    ) {
        this.completion = completion
        this.camera = camera
        // The reply comes from onConnectedToCamera, or from the Bluetooth error callbacks if the
        // provisioner reports one of those instead.
        bleProvisioner.connectToCameraGatt(camera)
    }

    /**
     * Disconnects from the currently connected camera's GATT server.
     */
    fun disconnectFromCamera() {
        // No completion is stored here. If the provisioner then reports onDisconnectedFromCamera,
        // that event answers whichever request is still pending.
        bleProvisioner.closeGattConnection()
    }

    /**
     * Instructs the connected camera to scan for available WiFi networks.
     *
     * @param completion Callback invoked with the available networks JSON string
     */
    fun scanNetworksFromCamera(completion: (NativeBridgeFeatureResponse) -> Unit) {
        this.completion = completion
        // Runs only when the provisioner state is Connected; otherwise the callback gets a
        // disconnected error at once. Results arrive through
        // onCameraScanWifiNetworksResultReceived or its timeout.
        withActiveBleConnection {
            bleProvisioner.startScanningWifiNetworksFromCamera()
        }
    }

    /**
     * Instructs the connected camera to connect to a specific WiFi network.
     *
     * @param completion Callback invoked with the connection result
     * @param data Manufacturer id and network payload of the WiFi network
     */
    fun connectCameraToNetwork(
        completion: (NativeBridgeFeatureResponse) -> Unit,
        data: WifiConnectionData
    ) {
        this.completion = completion
        withActiveBleConnection {
            val videoDeviceSpecificWifiPayload =
                getVideoDeviceSpecificWifiPayload(data.manufacturerId, data.payload)
            bleProvisioner.connectCameraToWifi(videoDeviceSpecificWifiPayload)
        }
    }

    override fun cameraScanResultsFromBleScan(cameraScanResults: List<CameraScanResult>) {
        // Each provisioner result becomes one BleVideoDevice in the same order; an empty list
        // yields an empty device list in the response.
        val result = cameraScanResults.map { cameraScanResult ->
            toBtVideoDevice(cameraScanResult)
        }
        invokeNativeBridgeCompletion(getScanResponseFromResult(result))
    }

    override fun onScanFailed(errorStatusCode: Int) {
        // The status code is not passed on. A failure and a timeout both look like a scan that
        // found nothing, with the live Bluetooth status attached.
        invokeNativeBridgeCompletion(getScanResponseFromResult(emptyList()))
    }

    override fun onScanTimedOut() {
        invokeNativeBridgeCompletion(getScanResponseFromResult(emptyList()))
    }

    override fun onDeviceFoundFromScanning(scanResult: ScanResult) {}

    override fun onDeviceListFoundFromScanning(scanResultList: List<ScanResult>) {}

    private fun getScanResponseFromResult(result: List<BleVideoDevice>): BleScanData {
        return BleScanData(result, getBluetoothState())
    }

    /**
     * True only for Connected. The AuthenticatingDevice state counts as not connected, which is
     * why the password path checks isAuthenticatingDevice instead.
     */
    private fun isDeviceConnected(): Boolean =
        (bleProvisioner.cameraConnectionState == BleCameraConnectionStateEvent.Connected)

    override fun onConnectingToCamera() {
    }

    override fun onDisconnectedFromCamera() {
        invokeDisconnectedFromCamera()
    }

    override fun onConnectedToCamera() {
        // Reports the camera saved by connectToCameraGatt, with deviceConnected read live from the
        // provisioner state.
        invokeNativeBridgeCompletion(
            BleConnectionData(
                connectionResult = BleConnectionResult(camera.cameraName, camera.cameraMac),
                bleConnectionStatus = getBluetoothState()
            )
        )
    }

    override fun onCameraScanWifiNetworksResultReceived(results: String) {
        invokeNativeBridgeCompletion(ScanNetworksFromCameraData(results, getBluetoothState()))
    }

    override fun onCameraScanWifiNetworksTimeout() {
        // An empty results string tells the caller the scan timed out, since no separate error
        // type is sent.
        invokeNativeBridgeCompletion(ScanNetworksFromCameraData("", getBluetoothState()))
    }

    override fun deviceWifiConnectionAttempted() {
        // The camera tried the network but could not confirm it, so the page hears it is not connected yet.
        invokeNativeBridgeCompletion(getConnectCameraToWifiData(wifiConnected = false))
    }

    override fun onConnectToWifiNetworkTimeout() {
        invokeNativeBridgeCompletion(getConnectCameraToWifiData(wifiConnected = false))
    }

    override fun cameraConnectedToWifiSuccessfully() {
        invokeNativeBridgeCompletion(getConnectCameraToWifiData(wifiConnected = true))
    }

    override fun cameraFailedToConnectToWifi(error: BleCameraWifiConnectResultError) {
        // The error detail is dropped, so the caller sees wifiConnected false, the same as for a
        // timeout.
        invokeNativeBridgeCompletion(getConnectCameraToWifiData(wifiConnected = false))
    }

    private fun getConnectCameraToWifiData(wifiConnected: Boolean): ConnectCameraToWifiData {
        val connectCameraToWifiResponse = ConnectCameraToWifiData(wifiConnected, getBluetoothState())

        return connectCameraToWifiResponse
    }

    override fun onBluetoothNotEnabled() {
        // Passing false for both fields skips the validator and provisioner reads, so the status
        // is fixed at BleConnectionStatus(false, false).
        invokeNativeBridgeCompletion(
            BleConnectionErrorData(getBluetoothState(isEnabled = false, deviceConnected = false))
        )
    }

    override fun onBluetoothNotSupported() {
        invokeNativeBridgeCompletion(
            BleConnectionErrorData(getBluetoothState(isEnabled = false, deviceConnected = false))
        )
    }

    override fun onBluetoothPermissionNotGranted(permissions: List<BluetoothPermissions>) {
        // Only deviceConnected is forced to false; whether Bluetooth is enabled is still read from
        // the validator.
        invokeNativeBridgeCompletion(BleConnectionErrorData(getBluetoothState(deviceConnected = false)))
    }

    override fun onScanStoppedFromBluetoothDisabled() {
        invokeNativeBridgeCompletion(
            BleConnectionErrorData(getBluetoothState(isEnabled = false, deviceConnected = false))
        )
    }

    /**
     * Low-level GATT events are ignored here, so callers hear only the camera-level events.
     */
    override fun onBluetoothGattConnected() { }

    override fun onConnectingToBluetoothGatt() { }

    override fun onBluetoothGattServicesDiscovered() { }

    override fun onBluetoothGattError(errorStatusCode: Int) { }

    override fun onBluetoothGattDisconnectFromBluetoothDisabled() {}

    override fun onBluetoothGattDisconnected() { }

    override fun onBluetoothGattCharacteristicDoesNotExist(characteristicUuid: UUID) { }

    override fun onBluetoothGattCharacteristicOperationError(errorStatusCode: Int) { }

    override fun onBleCameraTokenReceived(token: String) {
        // Sends the token with deviceConnected true while the provisioner is in
        // AuthenticatingDevice, the state that onBluetoothPasswordReceived requires next.
        invokeNativeBridgeCompletion(
            BleConnectionData(
                bleToken = token,
                bleConnectionStatus = getBluetoothState(
                    isEnabled = null,
                    deviceConnected = isAuthenticatingDevice()
                )
            )
        )
    }

    override fun onAuthenticatingVideoDevice() {

    }

    fun onBluetoothPasswordReceived(
        completion: (NativeBridgeFeatureResponse) -> Unit,
        blePassword: String
    ) {
        this.completion = completion
        // The password is forwarded only during authentication. In any other state the caller gets
        // a disconnected error and the provisioner is not called.
        if (!isAuthenticatingDevice()) {
            invokeDisconnectedFromCamera()
            return
        }
        bleProvisioner.onBlePasswordReceived(blePassword)
    }

    private fun isAuthenticatingDevice(): Boolean {
        return (bleProvisioner.cameraConnectionState == BleCameraConnectionStateEvent.AuthenticatingDevice)
    }

    private fun jsonToWifiNetworkItem(json: String): WifiNetworkItem {
        try {
            // For example, {"SSID":"Home","key":"pw","encryptionType":"WPA2","keyEncrypted":true}
            // yields WifiNetworkItem(ssid = "Home", password = "pw", encryptionType = "WPA2",
            // isPasswordEncrypted = true).
            val jsonObject = JSONObject(json)
            // optString and optBoolean return an empty string or false for missing keys, so {}
            // parses to a blank item; only text that is not a JSON object throws.
            val ssid = jsonObject.optString(SSID)
            val password = jsonObject.optString(PASSWORD)
            val encryptionType = jsonObject.optString(ENCRYPTION_TYPE)
            val isPasswordEncrypted = jsonObject.optBoolean(IS_PASSWORD_ENCRYPTED)

            return WifiNetworkItem(
                ssid = ssid,
                password = password,
                encryptionType = encryptionType,
                isPasswordEncrypted = isPasswordEncrypted
            )
        } catch (e: Exception) {
            MobileTechLogger.e(e, "Error while parsing JSON: ${e.message}")
            // The first exception is logged and replaced, so callers see only
            // IllegalArgumentException with a fixed message.
            throw IllegalArgumentException("Invalid JSON data provided.")
        }
    }

    private fun getVideoDeviceSpecificWifiPayload(
        manufacturerId: Int,
        wifiPayload: String
    ): VideoDeviceWifiPayload {
        val wifiPayloadJson = jsonToWifiNetworkItem(wifiPayload)
        // CHICONY gets the Chicony payload. FUSION and every other result fall through to the
        // Fusion payload, and each branch passes the same four parsed fields.
        return when (VideoDeviceManufacturerEnum.getManufacturerFromId(manufacturerId)) {
            VideoDeviceManufacturerEnum.FUSION -> {
                VideoDeviceWifiPayload.FusionDevicesWifiPayload(
                    ssid = wifiPayloadJson.ssid,
                    encryptionType = wifiPayloadJson.encryptionType,
                    isPasswordEncrypted = wifiPayloadJson.isPasswordEncrypted,
                    password = wifiPayloadJson.password
                )
            }

            VideoDeviceManufacturerEnum.CHICONY -> {
                VideoDeviceWifiPayload.ChiconyDevicesWifiPayload(
                    ssid = wifiPayloadJson.ssid,
                    encryptionType = wifiPayloadJson.encryptionType,
                    isPasswordEncrypted = wifiPayloadJson.isPasswordEncrypted,
                    password = wifiPayloadJson.password
                )
            }

            else -> {
                VideoDeviceWifiPayload.FusionDevicesWifiPayload(
                    ssid = wifiPayloadJson.ssid,
                    encryptionType = wifiPayloadJson.encryptionType,
                    isPasswordEncrypted = wifiPayloadJson.isPasswordEncrypted,
                    password = wifiPayloadJson.password
                )
            }
        }
    }

    private fun invokeDisconnectedFromCamera() {
        invokeNativeBridgeCompletion(
            BleConnectionErrorData(getBluetoothState(isEnabled = null, deviceConnected = false))
        )
    }

    private fun getBluetoothState(
        isEnabled: Boolean? = null,
        deviceConnected: Boolean? = null
    ): BleConnectionStatus {
        // Each null argument falls back to a live read. For example, getBluetoothState(isEnabled =
        // null, deviceConnected = false) asks the validator whether Bluetooth is on but reports
        // the device as disconnected without checking the provisioner.
        val enabled = isEnabled ?: bluetoothValidator.isBluetoothEnabled()
        val isDeviceConnected = deviceConnected ?: isDeviceConnected()
        val bluetoothState = BleConnectionStatus(enabled, isDeviceConnected)

        return bluetoothState
    }

    private fun invokeNativeBridgeCompletion(data: Any) {
        // The slot is cleared after the call, not before. A callback that starts a new request
        // synchronously would therefore have its newly stored completion wiped here.
        completion?.let { it(NativeBridgeFeatureResponse(data)) }
        this.completion = null
    }

    private fun withActiveBleConnection(task: () -> Unit) {
        if (isDeviceConnected().not()) {
            invokeDisconnectedFromCamera()
            return
        }

        task.invoke()
    }

    /**
     * Cleans up BLE resources.
     */
    fun cleanup() {
        // The GATT link is closed before the listener is unregistered; any pending completion is
        // not cleared here.
        bleProvisioner.closeGattConnection()
        bleProvisioner.unregisterListener(this)
    }
}
