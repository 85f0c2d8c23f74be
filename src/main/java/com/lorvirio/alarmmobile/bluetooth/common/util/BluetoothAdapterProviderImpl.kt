package com.lorvirio.alarmmobile.bluetooth.common.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * The system's adapter, from its BluetoothManager; null on a device without Bluetooth.
 */
object BluetoothAdapterProviderImpl : BluetoothAdapterProvider {
    override fun getBluetoothAdapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
}
