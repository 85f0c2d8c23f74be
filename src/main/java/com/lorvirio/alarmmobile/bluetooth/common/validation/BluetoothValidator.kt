package com.lorvirio.alarmmobile.bluetooth.common.validation

import android.app.Activity

import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions

/**
 * Checks that Bluetooth is functional within the runtime environment of the device.
 */
interface BluetoothValidator {

    /**
     * Checks for all required Bluetooth requirements:
     * - device has Bluetooth support
     * - bluetooth is enabled
     * - permissions are granted
     *
     * @param permissions List of Bluetooth Permissions to check
     * @return the first Bluetooth Requirement that is not met, or [BluetoothRequirement.RequirementsMet]
     */
    fun validateBluetoothRequirements(permissions: List<BluetoothPermissions>): BluetoothRequirement

    /**
     * Similarly to [validateBluetoothRequirements] it checks for following requirements:
     * - device has Bluetooth support
     * - permissions are granted
     *
     * But doesn't check whether Bluetooth is enabled.
     *
     * @param permissions
     */
    fun validateBluetoothPermissionGranted(permissions: List<BluetoothPermissions>): BluetoothRequirement

    /**
     * Checks if bluetooth is enabled or not.
     * @return true if Bluetooth is enabled
     */
    fun isBluetoothEnabled(): Boolean

    /**
     * Checks that all BLE Central specific permissions are granted.
     */
    fun areBleCentralPermissionsGranted(): Boolean

    /**
     * Checks that all BLE Advertising specific permissions are granted.
     */
    fun areBleAdvertisingPermissionsGranted(): Boolean

    /**
     * Checks if a rationale should be shown for any of the BLE Central permissions.
     */
    fun shouldShowBleCentralPermissionRationale(activity: Activity?): Boolean

    /**
     * Checks if we should show BLE permissions dialog.
     *
     * We should show the BLE Permissions dialog if and only if
     *  - The BLE permissions are not granted
     *  - No rationale should be shown for the BLE permissions.
     */
    fun shouldShowBleCentralPermissionDialog(activity: Activity?): Boolean
}
