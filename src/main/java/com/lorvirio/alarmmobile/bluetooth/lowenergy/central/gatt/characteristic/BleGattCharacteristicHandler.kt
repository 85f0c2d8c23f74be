/*
 * Connects a parser to a data handler: raw characteristic bytes are parsed, and the handler runs
 * only on a non-null result, so failed parses are dropped silently.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

class BleGattCharacteristicHandler<T>(
    private val parser: BleGattCharacteristicParser<out T>,
    private val dataHandler: BleGattCharacteristicDataHandler<in T>) {

    fun handleCharacteristic(byteArray: ByteArray) {
        val parsedData = parser.parseData(byteArray)
        if (parsedData != null) {
            dataHandler.handleCharacteristicData(parsedData)
        }
    }
}
