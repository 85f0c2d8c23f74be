/*
 * Turns a scan mode and a callback type into an immutable ScanSettings once, at construction.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanSettings

class ScanSettingsWrapper(
    scanMode: Int,
    callbackType: Int
) {
    val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(scanMode)
        .setCallbackType(callbackType)
        .build()
}
