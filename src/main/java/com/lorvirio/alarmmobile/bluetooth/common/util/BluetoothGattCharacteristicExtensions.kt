/*
 * Tests bit flags in a GATT characteristic's properties mask.
 */
package com.lorvirio.alarmmobile.bluetooth.common.util

import android.bluetooth.BluetoothGattCharacteristic

fun BluetoothGattCharacteristic.isIndicatable() =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE)

fun BluetoothGattCharacteristic.isNotifiable() =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

/**
 * Infix `and` binds tighter than `!=`, so with properties 0x30 and NOTIFY 0x10 this gives 0x10 !=
 * 0, which is true.
 */
fun BluetoothGattCharacteristic.containsProperty(property: Int) = properties and property != 0
