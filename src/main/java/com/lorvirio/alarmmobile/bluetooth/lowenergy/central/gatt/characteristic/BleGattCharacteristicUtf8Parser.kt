package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

/**
 * Reads the bytes as UTF-8 text, such as a JSON answer.
 */
class BleGattCharacteristicUtf8Parser : BleGattCharacteristicParser<String> {
    override fun parseData(bytes: ByteArray): String = bytes.toString(Charsets.UTF_8)
}
