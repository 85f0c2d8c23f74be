@file:JvmName("BleDeviceFaultyFirmwareConstraintsKt")

package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util

fun getBleDeviceFaultyFirmwareConstraints(installingDeviceModel: String): BleDeviceFaultyFirmwareConstraints? {
    // Exact model match only; any other model gets null, meaning no constraint.
    return when (installingDeviceModel) {
        "ADC-V730" -> BleDeviceFaultyFirmwareConstraints.V730Constraints
        else -> null
    }
}
