package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

/**
 * This interface holds the state of a Bluetooth GATT connection.
 */
interface BleCentralGattConnectionStateHolder {
    /**
     * The current state of the Bluetooth GATT connection holder.
     */
    val gattConnectionState: BleGattConnectionState
}
