/*
 * Builds ScanSettings through ScanSettingsWrapper, starting from balanced scan mode and
 * all-matches callbacks; scanSettings lets a lambda override either value, while
 * defaultScanSettings keeps both defaults.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanSettings

class ScanSettingsBuilder {
    var scanMode = ScanSettings.SCAN_MODE_BALANCED
    var callbackType = ScanSettings.CALLBACK_TYPE_ALL_MATCHES

    fun build(): ScanSettings {
        return ScanSettingsWrapper(
            scanMode = scanMode,
            callbackType = callbackType
        ).scanSettings
    }
}

fun scanSettings(block: ScanSettingsBuilder.() -> Unit): ScanSettings {
    return ScanSettingsBuilder().apply(block).build()
}

fun defaultScanSettings(): ScanSettings {
    return ScanSettingsBuilder().build()
}
