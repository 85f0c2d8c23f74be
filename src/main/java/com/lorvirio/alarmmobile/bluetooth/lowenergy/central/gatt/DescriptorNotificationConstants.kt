package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

/**
 * This interface defines constants used for managing BluetoothGattDescriptor notifications.
 * These constants represent the values used to enable indications, enable notifications,
 *   and disable notifications.
 */
interface DescriptorNotificationConstants {
    /**
     * The value representing the enabling of indications.
     */
    val enableIndicationValue: ByteArray

    /**
     * The value representing the enabling of notifications.
     */
    val enableNotificationValue: ByteArray

    /**
     * The value representing the disabling of notifications.
     */
    val disableNotificationValue: ByteArray
}
