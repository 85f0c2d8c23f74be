/*
 * Parser decorator that first decrypts the raw characteristic bytes and then hands the plain bytes
 * to the wrapped parser. Any decryption Result other than Success yields null without calling the
 * inner parser.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

import com.lorvirio.alarmmobile.bluetooth.common.util.Result
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt.BleVideoEncryptorDecryptor

class BleGattCharacteristicDecryptorParser<T>(
    private val decryptor: BleVideoEncryptorDecryptor,
    private val characteristicsParser: BleGattCharacteristicParser<out T>
) : BleGattCharacteristicParser<T> {
    override fun parseData(bytes: ByteArray): T? {
        val result = decryptor.decrypt(bytes)
        return if (result is Result.Success) characteristicsParser.parseData(result.data) else null
    }
}
