package com.lorvirio.alarmmobile.bluetooth.common.validation

import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions

/**
 * Describes which Bluetooth requirement was not met.
 */
sealed class BluetoothRequirementError : BluetoothRequirement() {
    /**
     * Bluetooth Not Enabled
     */
    object BluetoothNotEnabled : BluetoothRequirementError()

    /**
     * Device Not Supported
     */
    object DeviceNotSupported : BluetoothRequirementError()

    /**
     * Permission Not Granted
     */
    class PermissionNotGranted(val permissions: List<BluetoothPermissions>) :
        BluetoothRequirementError()
}
