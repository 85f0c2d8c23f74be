/*
 * Implements the checker by passing the stored Context to the hasBluetoothPermissionsGranted
 * extensions.
 */
package com.lorvirio.alarmmobile.bluetooth.common.permission

import android.content.Context

internal class AndroidBtPermissionCheckerImpl(
  private val context: Context
) : AndroidBtPermissionChecker {

    override fun hasPermission(permissions: BluetoothPermissions): Boolean {
        return permissions.hasBluetoothPermissionsGranted(context)
    }

    override fun hasMultiplePermission(multiplePermissions: List<BluetoothPermissions>): Boolean {
        // True only when every distinct permission name across the list is granted; an empty list
        // gives true.
        return multiplePermissions.hasBluetoothPermissionsGranted(context)
    }
}
