/*
 * Single-method contract turning raw characteristic bytes into a value, with null meaning nothing
 * to handle.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

fun interface BleGattCharacteristicParser<T> {
    fun parseData(bytes: ByteArray): T?
}
