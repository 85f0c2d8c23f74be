/*
 * Error payload that carries only the adapter and device-connection status.
 */
package com.lorvirio.alarmmobile.android.mobiletech.ble.data

data class BleConnectionErrorData(
    val bleConnectionStatus: BleConnectionStatus
)
