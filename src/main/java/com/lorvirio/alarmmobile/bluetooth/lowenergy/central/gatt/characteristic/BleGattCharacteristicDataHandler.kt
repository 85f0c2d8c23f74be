package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

/**
 * Interface to be implemented to handle data from a characteristic public service. The data is seldom [ByteArray].
 * A converter/parser/decoder/decrypter should be used to handle the data and pass the handled/parse data to the handler.
 *
 * NOTE: If you are handling differents kind of data, use another hanlder to avoid breaking other clients using your current one.
 */
fun interface BleGattCharacteristicDataHandler<T> {
    /**
     * BleGattCharacteristicHandler calls this only with non-null parsed values.
     */
    fun handleCharacteristicData(data: T)
}
