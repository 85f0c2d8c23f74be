/*
 * Scan outcome: the discovered video devices together with the current Bluetooth connection
 * status.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

import com.lorvirio.alarmmobile.android.mobiletech.bluetooth.BleVideoDevice

data class BleScanData(
    val devices: List<BleVideoDevice>,
    val bleConnectionStatus: BleConnectionStatus
)
