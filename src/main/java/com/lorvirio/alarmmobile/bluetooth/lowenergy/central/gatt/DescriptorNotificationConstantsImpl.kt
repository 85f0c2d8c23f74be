/*
 * Supplies the platform's standard descriptor values for enabling indications, enabling
 * notifications and disabling notifications.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import android.bluetooth.BluetoothGattDescriptor

/**
 * Default constants for performGattCharacteristicOperation.
 */
object DescriptorNotificationConstantsImpl : DescriptorNotificationConstants {
    override val enableIndicationValue: ByteArray = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
    override val enableNotificationValue: ByteArray = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    override val disableNotificationValue: ByteArray = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
}
