package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import android.bluetooth.BluetoothDevice
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorProvider
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicHandler
import java.util.UUID

/**
 * This interface represents a connection to a Bluetooth LE device's GATT (Generic Attribute Profile).
 * It provides methods to connect to the GATT, close the connection, and perform GATT operations.
 */
interface BleCentralGattConnection : BluetoothRequirementErrorProvider, BleCentralGattConnectionStateHolder,
    BleCentralGattConnectionFlowProvider {
    /**
     * Connects to the GATT of the provided Bluetooth device.
     *
     * @param bluetoothDevice The Bluetooth device to connect to.
     * @param autoConnect Whether to automatically connect to the device if it becomes available.
     */
    fun connectToGatt(bluetoothDevice: BluetoothDevice, autoConnect: Boolean)

    /**
     * Closes the GATT connection.
     */
    fun closeGattConnection()

    /**
     * Adds handlers for GATT characteristics.
     *
     * @param handlers A map where the keys are the characteristic UUIDs and the values are the corresponding
     *   handlers.
     */
    fun addCharacteristicHandlers(handlers: Map<UUID, BleGattCharacteristicHandler<*>>)

    /**
     * Performs GATT operations on a specific characteristic.
     *
     * @param serviceUUID The UUID of the service that the characteristic belongs to.
     * @param characteristicUUID The UUID of the characteristic to perform the operation on.
     * @param descriptorNotificationConstants The constants for descriptor notification. This is
     *   optional. If you omit it, the default value is used.
     * @param task The task to perform on the characteristic. The task is a lambda function that
     *   takes a [BleGattCharacteristicOperation] as a parameter.
     */
    fun performGattCharacteristicOperation(
        serviceUUID: UUID,
        characteristicUUID: UUID,
        descriptorNotificationConstants: DescriptorNotificationConstants = DescriptorNotificationConstantsImpl,
        task: BleGattCharacteristicOperation.() -> Unit
    )

    /**
     * Represents a set of operations that can be performed on a GATT characteristic. Use the methods
     *   in this interface for characteristic operations within the [performGattCharacteristicOperation] function.
     */
    interface BleGattCharacteristicOperation {
        /**
         * Subscribes to notifications for the characteristic.
         */
        fun subscribeToCharacteristicNotifications()

        /**
         * Unsubscribes from notifications for the characteristic.
         */
        fun unsubscribeToCharacteristicNotifications()

        /**
         * Reads the characteristic.
         */
        fun readCharacteristic()

        /**
         * Writes a new value to the characteristic.
         *
         * @param newValue The new value to write to the characteristic.
         */
        fun writeCharacteristic(newValue: ByteArray)
    }
}
