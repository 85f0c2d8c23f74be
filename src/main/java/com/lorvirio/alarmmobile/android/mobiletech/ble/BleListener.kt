/*
 * Callback BleManager uses to report whether queued scans started; listeners are cleared after
 * each report.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble

interface BleListener {
    fun onStartScanSuccessful()
    /**
     * Also sent when BLE is unsupported, Bluetooth stays off, or permissions are refused.
     */
    fun onStartScanUnsuccessful()
}
