/*
 * Pass-through parser that returns the received bytes unchanged and never null.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

class BleGattCharacteristicNoParser : BleGattCharacteristicParser<ByteArray> {
    override fun parseData(bytes: ByteArray): ByteArray? = bytes
}
