package com.lorvirio.alarmmobile.bluetooth.common.validation

import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions

/**
 * Listener for classes that need to react to Bluetooth requirement errors
 */
interface BluetoothRequirementErrorListener {
    /**
     * Bluetooth is not enabled on the device.
     *
     * Correct response is to prompt user to enable bluetooth via
     * system settings, or a system dialog.
     */
    fun onBluetoothNotEnabled()

    /**
     * The current device does not have bluetooth capabilities, nor does it support them.
     */
    fun onBluetoothNotSupported()

    /**
     * The Application does not have the necessary application permissions to use Bluetooth on the device.
     *
     * Proper use is to request the represented permissions via the standard Android permissions API.
     */
    fun onBluetoothPermissionNotGranted(permissions: List<BluetoothPermissions>)
}
