/*
 * Declares the operations a native bridge client can call: notifications, device data, the
 * Bluetooth permission and enable steps, camera installation, BLE scanning, listing supported
 * actions, UI preferences and running JavaScript. Most operations are asynchronous and report back
 * through a completion that receives a NativeBridgeFeatureResponse carrying either data or an
 * error message.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import android.bluetooth.le.ScanCallback
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleCameraInstallSubAction
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions

/**
 * Interface defining callable client-side functions for native bridge use.
 */
interface NativeBridgeClientFeature {

    // Notifications
    fun executeEnableNotifications(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Reports through the completion rather than a return value, like the other queries here.
     */
    fun executeAreNotificationsEnabled(completion: (NativeBridgeFeatureResponse) -> Unit)

    // Device Data
    fun executeGetDeviceData(completion: (NativeBridgeFeatureResponse) -> Unit)

    // Bluetooth
    fun executeRequestBluetoothPerms(completion: (NativeBridgeFeatureResponse) -> Unit)

    fun executeOpenPermissionSettings(completion: (NativeBridgeFeatureResponse) -> Unit)

    fun executeGetBluetoothStatus(completion: (NativeBridgeFeatureResponse) -> Unit)

    fun executeEnableBluetooth(completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * A single entry point for camera installation, where the sub-action selects which
     * installation step runs.
     */
    fun executeBleCameraInstallation(completion: (NativeBridgeFeatureResponse) -> Unit, subAction: BleCameraInstallSubAction)

    // FlexIO BLE scan
    fun startBleScan(options: FlexIoBleScanOptions, scanCallback: ScanCallback, completion: (NativeBridgeFeatureResponse) -> Unit)

    /**
     * Takes no completion, so stopping a scan reports nothing back.
     */
    fun stopBleScan()

    // Supported Bridge Actions
    fun executeGetSupportedSubActions(completion: (NativeBridgeFeatureResponse) -> Unit)

    // UI preferences
    fun setUiPreferences(isDarkMode: Boolean)

    // Javascript handler
    fun executeJavaScriptCode(code: String)
}
