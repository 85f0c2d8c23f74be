/*
 * Declares how code obtains the device Bluetooth adapter, which may be null.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.bluetooth.BluetoothAdapter
import android.content.Context

interface BluetoothAdapterProvider {
    fun getBluetoothAdapter(context: Context): BluetoothAdapter?
}
