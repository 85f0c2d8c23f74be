/*
 * Lists the GATT events a central needs: connection changes, service discovery, characteristic
 * reads, writes and notifications, and descriptor writes.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * The GATT callbacks that [BluetoothGattCallbackCompat] forwards, with non-null arguments on every API level.
 */
interface BluetoothGattCallbackCompatListener {
    fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int)

    fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)

    /**
     * The read bytes come as their own argument, next to the characteristic they belong to.
     */
    fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int)

    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)

    fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray)

    fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int)
}
