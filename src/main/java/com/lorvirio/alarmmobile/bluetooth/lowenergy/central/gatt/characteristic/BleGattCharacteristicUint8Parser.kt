/*
 * Reads the first byte as unsigned, so masking with 0xFF turns byte -1 into 255; an empty array
 * throws.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

class BleGattCharacteristicUint8Parser : BleGattCharacteristicParser<Int> {
    override fun parseData(bytes: ByteArray): Int? {
        return bytes.first().toInt() and 0xFF
    }
}
