/*
 * Groups the Android runtime permissions needed for Bluetooth scanning, advertising and
 * connecting, and picks the names by platform level. Each group object exposes permissionNames.
 * The companion combines groups for the BLE central and advertising roles. The extension functions
 * ask a Context whether every name in one group, or in a list of groups, is granted.
 */
package com.lorvirio.alarmmobile.bluetooth.common.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

sealed class BluetoothPermissions {
    object ScanPermissions : BluetoothPermissions() {
        /**
         * From Android 12 (API level S) on, scanning needs only BLUETOOTH_SCAN. Before that it
         * needs BLUETOOTH and BLUETOOTH_ADMIN plus coarse and fine location, four names in all.
         */
        override val permissionNames =
            if (IS_ANDROID_12_OR_LATER) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN)
            } else {
                PRE_ANDROID_12_BASE_PERMISSIONS + LOCATION_PERMISSIONS
            }
    }

    object AdvertisePermissions : BluetoothPermissions() {
        override val permissionNames =
            if (IS_ANDROID_12_OR_LATER) {
                arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE)
            } else {
                PRE_ANDROID_12_BASE_PERMISSIONS
            }
    }

    object ConnectPermissions : BluetoothPermissions() {
        override val permissionNames =
            if (IS_ANDROID_12_OR_LATER) {
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                PRE_ANDROID_12_BASE_PERMISSIONS
            }
    }

    abstract val permissionNames: Array<String>

    companion object {
        // Read once when the class loads, so each group's permissionNames stays fixed for the life
        // of the process.
        private val IS_ANDROID_12_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        private val PRE_ANDROID_12_BASE_PERMISSIONS = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        )

        private val LOCATION_PERMISSIONS = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        )

        // A new list is built on each access.
        val bleCentralPermissions: List<BluetoothPermissions>
            get() = listOf(
              ScanPermissions,
              ConnectPermissions
            )

        // On Android 12 and later this gives BLUETOOTH_SCAN and BLUETOOTH_CONNECT. On older
        // releases scan contributes four names and connect repeats BLUETOOTH and BLUETOOTH_ADMIN,
        // so distinct leaves BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION and
        // ACCESS_FINE_LOCATION.
        val bleCentralPermissionNames: Array<String> get() {
            return bleCentralPermissions
              .flatMap { it.permissionNames.toList() }
              .distinct()
              .toTypedArray()
        }

        val bleAdvertisingPermissions: List<BluetoothPermissions>
            get() = listOf(
              AdvertisePermissions,
              ConnectPermissions
            ).distinct()

        // Before Android 12 both groups yield the same two base names, so the result is only
        // BLUETOOTH and BLUETOOTH_ADMIN.
        val bleAdvertisingPermissionNames: Array<String> get() {
            return bleAdvertisingPermissions
              .flatMap { it.permissionNames.toList() }
              .distinct()
              .toTypedArray()
        }
    }
}

private fun Context.hasPermissionGranted(permission: String): Boolean {
    // Relies on Context.checkSelfPermission, which exists from API level 23.
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Wraps one group in a single-element list so it can be passed to list-based checks such as
 * hasMultiplePermission.
 */
fun BluetoothPermissions.toList(): List<BluetoothPermissions> = listOf(this)

/**
 * Checks permissions user has granted for a given [BluetoothPermissions]
 * and returns a result.
 */
fun BluetoothPermissions.hasBluetoothPermissionsGranted(context: Context): Boolean {
    // all returns true for an empty array, but every group here has at least one name.
    return permissionNames.all {
        context.hasPermissionGranted(it)
    }
}

fun List<BluetoothPermissions>.hasBluetoothPermissionsGranted(context: Context): Boolean {
    // Names shared between groups are checked only once because of toSet; an empty list returns
    // true.
    return flatMap { it.permissionNames.asList() }
      .toSet()
      .all {
          context.hasPermissionGranted(it)
      }
}
