/*
 * Maps each string action name the bridge receives to a factory for the feature that handles it,
 * plus two flags for that action. Converter builds a lookup from name to entry once. A name can be
 * resolved with fromString and then featureInitializer called to get a fresh handler. Every entry
 * is currently marked as supported.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.AreNotificationsEnabled
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.EnableNotifications
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.GetAvailableActions
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.GetDeviceData
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.GetDeviceToken
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.SetUiPreferences
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble.BleCameraInstallation
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble.BleSupportedSubActions
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble.FlexIoStartBleScan
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble.FlexIoStopBleScan
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.bluetooth.BluetoothRequestPermissions
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.bluetooth.GetBluetoothStatus
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.bluetooth.OpenBluetoothPermissionSettings
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.bluetooth.RequestEnableBluetooth

/**
 * value is the exact, case-sensitive action name; featureInitializer creates a new feature object
 * on each call; requiresNonNullData marks actions whose payload must be present; isSupported flags
 * availability.
 */
enum class NativeBridgeFeatureEnum(
    val value: String,
    val featureInitializer: () -> BaseNativeBridgeFeature,
    val requiresNonNullData: Boolean,
    val isSupported: Boolean
) {
    // Notifications
    ARE_NOTIFICATIONS_ENABLED("notifications_areNotificationsEnabled", { AreNotificationsEnabled() }, false, true),
    /**
     * Names are grouped by prefix, for example "notifications_" or "bluetooth_", but lookup uses
     * the whole string.
     */
    ENABLE_NOTIFICATIONS("notifications_enableNotifications", { EnableNotifications() }, false, true),

    // Device Data
    GET_DEVICE_DATA("notifications_getDeviceData", { GetDeviceData() }, false, true),
    GET_DEVICE_TOKEN("notifications_getDeviceToken", { GetDeviceToken() }, false, true),

    // Supported Bridge Actions
    GET_AVAILABLE_ACTIONS("features_getAvailableActions", { GetAvailableActions() }, false, true),

    // FlexIO BLE scan
    START_BLE_SCAN("flexIo_startBleScan", { FlexIoStartBleScan() }, true, true),
    /**
     * Stopping a scan needs no payload, while starting one does, because scan options must be
     * supplied.
     */
    STOP_BLE_SCAN("flexIo_stopBleScan", { FlexIoStopBleScan() }, false, true),

    // UI preferences
    SET_UI_PREFERENCES("ui_setPreferences", { SetUiPreferences() }, false, true),

    //Bluetooth
    BT_GET_STATUS("bluetooth_getStatus", { GetBluetoothStatus() }, false, true),
    BT_REQUEST_PERMISSIONS("bluetooth_requestPermissions", { BluetoothRequestPermissions() }, false, true),
    BT_OPEN_PERM_SETTINGS("bluetooth_openPermissionSettings", { OpenBluetoothPermissionSettings() }, false, true),
    BT_ENABLE_BLUETOOTH("bluetooth_enableBluetooth", { RequestEnableBluetooth() }, false, true),
    /**
     * Camera installation requires data because the payload carries the sub-action to perform.
     */
    BLE_CAMERA_INSTALLATION("ble_cameraInstallation", { BleCameraInstallation() }, true, true),
    BLE_GET_SUPPORTED_SUB_ACTIONS("ble_getSupportedSubActions", { BleSupportedSubActions() }, false, true);

    companion object Converter {
        /**
         * Built once from every entry; if two entries ever shared a value, associateBy would keep
         * only the last one.
         */
        private val map = NativeBridgeFeatureEnum.entries.associateBy(NativeBridgeFeatureEnum::value)

        /**
         * Returns null for unknown names; for example "bluetooth_getStatus" gives BT_GET_STATUS,
         * while "bluetooth_getstatus" gives null because matching is exact.
         */
        @JvmStatic
        fun fromString(type: String) = map[type]
    }

}
