/*
 * Lists device models that have a known faulty firmware version, each paired with the module
 * version to fall back to; an unlisted model yields null.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util

sealed class BleDeviceFaultyFirmwareConstraints(val faultyFirmwareVersion: String, val fallbackModuleVersion: String) {

    data object V730Constraints: BleDeviceFaultyFirmwareConstraints("2.0.0", "1.0.0")

}

fun getBleDeviceFaultyFirmwareConstraints(installingDeviceModel: String): BleDeviceFaultyFirmwareConstraints? {
    return when (installingDeviceModel) {
        "ADC-V730" -> BleDeviceFaultyFirmwareConstraints.V730Constraints
        else -> null
    }
}
