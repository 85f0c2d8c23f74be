/*
 * Turns a raw Wi-Fi connect result characteristic value into a BleCameraWifiConnectResult, using
 * only its first byte.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.parser

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicParser

class BleCameraWifiConnectResultParser : BleGattCharacteristicParser<BleCameraWifiConnectResult> {
    override fun parseData(bytes: ByteArray): BleCameraWifiConnectResult? {
        // An empty array makes first() throw NoSuchElementException, and any bytes after the first
        // are ignored.
        val wifiConnectionResultByte = bytes.first()
        return BleCameraWifiConnectResult.fromByte(wifiConnectionResultByte)
    }
}
