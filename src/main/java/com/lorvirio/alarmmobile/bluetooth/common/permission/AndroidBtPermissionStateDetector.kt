/*
 * Maps the checker's boolean answer for a single permission group onto BluetoothPermissionState.
 * The checker defaults to one built from the given Context, but another can be passed in.
 */
package com.lorvirio.alarmmobile.bluetooth.common.permission

import android.content.Context

/**
 * AndroidBtPermissionStateDetector
 *
 * Detects specific case of permission state.
 */
internal class AndroidBtPermissionStateDetector(
  context: Context,
  private val permissionChecker: AndroidBtPermissionChecker = AndroidBtPermissionCheckerImpl(context)
) : BtPermissionStateDetector {

    override fun detect(permissions: BluetoothPermissions): BluetoothPermissionState {
        // A single missing permission in the group gives DENIED, since there is no partial state.
        return if (!permissionChecker.hasPermission(permissions)) {
            BluetoothPermissionState.BT_PERMISSION_DENIED
        } else {
            BluetoothPermissionState.BT_PERMISSION_GRANTED
        }
    }
}
