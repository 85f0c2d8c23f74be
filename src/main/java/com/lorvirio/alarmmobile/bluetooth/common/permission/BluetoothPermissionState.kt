/*
 * The two possible results of a Bluetooth permission check: denied or granted.
 */
package com.lorvirio.alarmmobile.bluetooth.common.permission

enum class BluetoothPermissionState {
    BT_PERMISSION_DENIED,
    BT_PERMISSION_GRANTED
}
