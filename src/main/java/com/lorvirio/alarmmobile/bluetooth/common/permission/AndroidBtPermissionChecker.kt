/*
 * Answers whether one Bluetooth permission group, or every group in a list, is currently granted.
 */
package com.lorvirio.alarmmobile.bluetooth.common.permission

interface AndroidBtPermissionChecker {

    fun hasPermission(permissions: BluetoothPermissions): Boolean

    fun hasMultiplePermission(multiplePermissions: List<BluetoothPermissions>): Boolean
}
