@file:JvmName("ScanSettingsBuilderKt")

package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanSettings

fun scanSettings(block: ScanSettingsBuilder.() -> Unit): ScanSettings {
    val scanSettings = ScanSettingsBuilder().apply(block).build()
    return scanSettings
}

/**
 * Same as scanSettings with an empty block: balanced mode and the all-matches callback.
 */
fun defaultScanSettings(): ScanSettings {
    return ScanSettingsBuilder().build()
}
