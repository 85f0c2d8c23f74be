/*
 * Value-compared record of three Bluetooth flags: permission granted, Bluetooth enabled, and
 * permission previously denied.
 */
package com.lorvirio.alarmmobile.android.mobiletech.bluetooth.data

data class BluetoothStatusData(
    val isBluetoothPermissionGranted: Boolean,
    val isBluetoothEnabled: Boolean,
    val hasPreviouslyDeniedPermission: Boolean,
)
