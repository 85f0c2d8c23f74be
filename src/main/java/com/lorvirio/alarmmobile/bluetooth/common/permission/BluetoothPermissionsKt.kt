@file:JvmName("BluetoothPermissionsKt")

package com.lorvirio.alarmmobile.bluetooth.common.permission

import android.content.Context
import android.content.pm.PackageManager

private fun Context.hasPermissionGranted(permission: String): Boolean {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Wraps a single group so it can be passed where a list of groups is expected.
 */
fun BluetoothPermissions.toList(): List<BluetoothPermissions> = listOf(this)

/**
 * Checks permissions user has granted for a given [BluetoothPermissions]
 * and returns a result.
 */
fun BluetoothPermissions.hasBluetoothPermissionsGranted(context: Context): Boolean {
    // One denied name makes the whole group count as not granted.
    return permissionNames.all {
        context.hasPermissionGranted(it)
    }
}

fun List<BluetoothPermissions>.hasBluetoothPermissionsGranted(context: Context): Boolean {
    // Duplicate names across groups are checked once. An empty list returns true.
    return flatMap { it.permissionNames.asList() }
      .toSet()
      .all {
          context.hasPermissionGranted(it)
      }
}
