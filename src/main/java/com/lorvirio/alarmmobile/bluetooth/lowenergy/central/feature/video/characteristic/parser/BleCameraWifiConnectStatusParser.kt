/*
 * Turns a raw Wi-Fi connect status characteristic value into a BleCameraWifiConnectStatus by
 * reading its first byte.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.parser

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectStatus
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicParser

class BleCameraWifiConnectStatusParser : BleGattCharacteristicParser<BleCameraWifiConnectStatus> {
    override fun parseData(bytes: ByteArray): BleCameraWifiConnectStatus? {
        // An empty array throws NoSuchElementException here, and trailing bytes are ignored.
        val wifiConnectStatus = bytes.first()
        return BleCameraWifiConnectStatus.fromByte(wifiConnectStatus)
    }
}
