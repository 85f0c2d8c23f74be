/*
 * Parses an incoming JSON command into one of a closed set of camera-install steps, and reports
 * which step names are accepted. The companion's string constants serve as the "subAction"
 * discriminator values and as the field names for each step's arguments. getSubActionFromString
 * maps a matching value to a singleton, or to a class carrying the arguments it read, and turns
 * anything unrecognised into Unknown. getSupportedSubActions lists the same discriminator values,
 * so both functions must be changed together when a step is added.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraScanResult
import org.json.JSONObject

sealed class BleCameraInstallSubAction {
    companion object {

        private const val SUB_ACTION_KEY = "subAction"

        private const val BLE_AUTH_PASSWORD = "authenticateBle"
        private const val BLE_PASSWORD_KEY = "bleToken"

        private const val SCAN_FOR_NETWORKS_KEY = "scanNetworksFromCamera"

        private const val CONNECT_TO_WIFI_KEY = "connectCameraToWifi"
        private const val PAYLOAD_KEY = "payload"
        private const val MANUFACTURER_ID = "manufacturerId"

        private const val CONNECT_TO_GATT_KEY = "connectToCameraGatt"
        private const val CAMERA_NAME_KEY = "modelName"
        private const val CAMERA_MAC_KEY = "macAddress"

        private const val SCAN_FOR_CAMERAS_KEY = "scanForCameras"
        private const val DISCONNECT_FROM_GATT_KEY = "disconnectFromGatt"
        private const val DEVICE_TO_CONNECT_TO_KEY = "deviceToConnectTo"


        fun getSubActionFromString(json: JSONObject): BleCameraInstallSubAction {
            // A missing subAction value matches no branch and falls through to Unknown.
            return when (json.optString(SUB_ACTION_KEY)) {
                SCAN_FOR_CAMERAS_KEY -> ScanForCameras
                DISCONNECT_FROM_GATT_KEY -> DisconnectFromCameraGatt
                CONNECT_TO_GATT_KEY -> {
                    // Without a deviceToConnectTo object the command becomes Unknown. Missing
                    // modelName or macAddress inside that object are not checked, so the scan
                    // result may carry optString defaults.
                    json.optJSONObject(DEVICE_TO_CONNECT_TO_KEY)?.let {
                        ConnectToCameraGatt(
                            CameraScanResult(
                                cameraName = it.optString(CAMERA_NAME_KEY),
                                cameraMac = it.optString(CAMERA_MAC_KEY)
                            )
                        )
                    } ?: Unknown
                }
                SCAN_FOR_NETWORKS_KEY -> ScanNetworksFromCamera
                CONNECT_TO_WIFI_KEY -> {
                    // Neither field is validated. A missing manufacturerId becomes 0 through
                    // optInt, so this branch never produces Unknown.
                    val data = WifiConnectionData(
                        payload = json.optString(PAYLOAD_KEY),
                        manufacturerId = json.optInt(MANUFACTURER_ID)
                    )
                    ConnectCameraToWifi(data)
                }
                // The token is passed on exactly as read, so an absent bleToken still yields
                // BlePasswordReceived.
                BLE_AUTH_PASSWORD -> BlePasswordReceived(json.optString(BLE_PASSWORD_KEY))
                else -> Unknown
            }
        }

        /**
         * Each entry pairs a discriminator value from the parser with true. Their order matches
         * the parser's branches.
         */
        fun getSupportedSubActions(): List<SupportedSubAction>{
            return listOf(
                SupportedSubAction(SCAN_FOR_CAMERAS_KEY, true),
                SupportedSubAction(DISCONNECT_FROM_GATT_KEY, true),
                SupportedSubAction(CONNECT_TO_GATT_KEY, true),
                SupportedSubAction(SCAN_FOR_NETWORKS_KEY, true),
                SupportedSubAction(CONNECT_TO_WIFI_KEY, true),
                SupportedSubAction(BLE_AUTH_PASSWORD, true),
            )
        }
    }

    /**
     * Returned for unrecognised values and for a connect command that lacks its device object.
     */
    object Unknown : BleCameraInstallSubAction()

    object ScanForCameras : BleCameraInstallSubAction()

    object DisconnectFromCameraGatt : BleCameraInstallSubAction()

    class ConnectToCameraGatt(val scanResult: CameraScanResult): BleCameraInstallSubAction()

    object ScanNetworksFromCamera: BleCameraInstallSubAction()

    class ConnectCameraToWifi(val wifiData: WifiConnectionData): BleCameraInstallSubAction()

    /**
     * Being a data class, this compares by password value, while the other argument-carrying
     * classes compare by identity.
     */
    data class BlePasswordReceived(val blePassword: String): BleCameraInstallSubAction()
}
