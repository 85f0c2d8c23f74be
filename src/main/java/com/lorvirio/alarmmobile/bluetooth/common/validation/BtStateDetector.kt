package com.lorvirio.alarmmobile.bluetooth.common.validation

import android.bluetooth.BluetoothAdapter

/**
 * Tells whether Bluetooth is supported and turned on, from the given adapter.
 */
interface BtStateDetector {
    fun detect(bluetoothAdapter: BluetoothAdapter?): BluetoothState
}
