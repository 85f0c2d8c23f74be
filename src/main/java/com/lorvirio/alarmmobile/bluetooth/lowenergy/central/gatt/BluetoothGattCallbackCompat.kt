/*
 * Adapts the platform GATT callback to a listener, passing each event on with non-null arguments.
 * If the gatt object, characteristic, descriptor or value is null, the call is logged as a warning
 * and dropped. The older read and change callbacks take the value from the characteristic and
 * route it through the newer overloads that receive it directly. This way the listener sees one
 * form of each event at any API level.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger

internal class BluetoothGattCallbackCompat(
    val listener: BluetoothGattCallbackCompatListener
) : BluetoothGattCallback() {

    /**
     * Status and newState are passed on unchanged, and the listener interprets them.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        if (gatt == null) {
            AlarmBluetoothLogger.w("BluetoothGatt is null in onConnectionStateChange, dropping...")
            return
        }

        listener.onConnectionStateChange(
            gatt, status, newState
        )
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (gatt == null) {
            AlarmBluetoothLogger.w("BluetoothGatt is null in onServicesDiscovered, dropping...")
            return
        }

        listener.onServicesDiscovered(
            gatt, status
        )
    }

    @Deprecated(
        message = "This method was deprecated in API level 33. Use " +
                "BluetoothGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, byte[], int) as " +
                "it is memory safe"
    )
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int
    ) {
        // A null value is also dropped because the newer overload needs a non-null ByteArray.
        if (gatt == null || characteristic == null || characteristic.value == null) {
            AlarmBluetoothLogger.w("BluetoothGatt, characteristic, or value is null in onCharacteristicRead, dropping...")
            return
        }

        // Delegates to the newer overload, so both read paths reach the listener through one
        // method.
        onCharacteristicRead(
            gatt, characteristic, characteristic.value, status
        )
    }

    /**
     * The platform calls this directly on newer API levels, and the deprecated overload calls it
     * on older ones. The value is passed on as given.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        listener.onCharacteristicRead(
            gatt, characteristic, value, status
        )
    }

    /**
     * Write results carry no value here, so only the characteristic and status reach the listener.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int
    ) {
        if (gatt == null || characteristic == null) {
            AlarmBluetoothLogger.w("BluetoothGatt or characteristic is null in onCharacteristicWrite, dropping...")
            return
        }

        listener.onCharacteristicWrite(
            gatt, characteristic, status
        )
    }

    @Deprecated(
        message = "This method was deprecated in API level 33. Use " +
                "BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, " +
                "BluetoothGattCharacteristic, byte[]) as it is memory safe by providing the characteristic value at " +
                "the time of notification."
    )
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?
    ) {
        // The value is read from the characteristic at delivery time.
        if (gatt == null || characteristic == null || characteristic.value == null) {
            AlarmBluetoothLogger.w("BluetoothGatt, characteristic, or value is null in onCharacteristicChanged, dropping...")
            return
        }

        // Routes through the overload that takes the value, the same way as the deprecated read
        // callback.
        onCharacteristicChanged(
            gatt, characteristic, characteristic.value
        )
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
    ) {
        listener.onCharacteristicChanged(
            gatt, characteristic, value
        )
    }

    /**
     * Descriptor write results reach the listener with their status once null arguments are
     * filtered out.
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int
    ) {
        if (gatt == null || descriptor == null) {
            AlarmBluetoothLogger.w("BluetoothGatt or descriptor is null in onDescriptorWrite, dropping...")
            return
        }

        listener.onDescriptorWrite(
            gatt, descriptor, status
        )
    }

}
