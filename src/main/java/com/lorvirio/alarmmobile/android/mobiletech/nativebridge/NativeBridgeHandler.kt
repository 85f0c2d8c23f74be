/*
 * Declares the operations a coordinator runs for JavaScript bridge requests. Unlike the client
 * interface, starting a BLE scan here reports through a BleListener instead of a completion
 * callback.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import android.bluetooth.le.ScanCallback
import com.lorvirio.alarmmobile.android.mobiletech.ble.BleListener
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions

/**
 * Interface for coordinating native bridge JS requests.
 *
 */
interface NativeBridgeHandler {

    // Notifications
    fun executeEnableNotifications(completion: (NativeBridgeFeatureResponse) -> Unit)

    fun executeAreNotificationsEnabled(completion: (NativeBridgeFeatureResponse) -> Unit)

    // Device Data
    fun executeGetDeviceData(completion: (NativeBridgeFeatureResponse) -> Unit)

    // FlexIO BLE scan
    fun startBleScan(options: FlexIoBleScanOptions, scanCallback: ScanCallback, bleListener: BleListener)

    /**
     * Takes no callback, so the caller gets no confirmation that scanning stopped.
     */
    fun stopBleScan()

    // UI preferences
    fun setUiPreferences(isDarkMode: Boolean)

    /**
     * Receives raw script text to run; the interface itself defines no result or error reporting.
     */
    fun executeJavaScriptCode(code: String)
}
