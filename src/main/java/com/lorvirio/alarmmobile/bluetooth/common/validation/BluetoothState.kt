package com.lorvirio.alarmmobile.bluetooth.common.validation

/**
 * BluetoothValidatorImpl treats only BT_AVAILABLE as enabled.
 */
enum class BluetoothState {
    // Bluetooth is not supported by device
    BT_NOT_SUPPORTED,
    // Bluetooth disabled
    BT_NOT_ENABLED,
    // Bluetooth is available
    BT_AVAILABLE
}
