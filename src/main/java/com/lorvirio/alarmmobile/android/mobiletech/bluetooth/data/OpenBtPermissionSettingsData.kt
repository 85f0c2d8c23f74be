/*
 * Value-compared record pairing the Bluetooth permission-granted flag with the Bluetooth enabled
 * flag.
 */
package com.lorvirio.alarmmobile.android.mobiletech.bluetooth.data

data class OpenBtPermissionSettingsData(
    val isBluetoothPermissionGranted: Boolean,
    val isBluetoothEnabled: Boolean
)
