/*
 * Maps a Bluetooth adapter to a BluetoothState. When no adapter is passed, it falls back to the
 * system default adapter. A missing adapter gives BT_NOT_SUPPORTED and a disabled one gives
 * BT_NOT_ENABLED.
 */
package com.lorvirio.alarmmobile.bluetooth.common.validation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter

class AndroidBtStateDetector : BtStateDetector {

    @SuppressLint("MissingPermission")
    override fun detect(
        bluetoothAdapter: BluetoothAdapter?
    ): BluetoothState {
        return try {
            val bluetoothAdapter = bluetoothAdapter ?: BluetoothAdapter.getDefaultAdapter()

            when {
                // Device does not support Bluetooth
                bluetoothAdapter == null -> BluetoothState.BT_NOT_SUPPORTED

                // Bluetooth is not enabled
                bluetoothAdapter.isEnabled.not() -> BluetoothState.BT_NOT_ENABLED

                else -> BluetoothState.BT_AVAILABLE
            }
        } catch (e: Exception) {
            // An exception from fetching or querying the adapter is also reported as unsupported
            // instead of being rethrown.
            BluetoothState.BT_NOT_SUPPORTED
        }
    }
}
