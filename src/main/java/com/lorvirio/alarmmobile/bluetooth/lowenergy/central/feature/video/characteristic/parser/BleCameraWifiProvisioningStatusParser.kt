/*
 * Turns a raw provisioning scan status characteristic value into a
 * BleCameraWifiProvisioningScanStatus from its first byte.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.parser

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiProvisioningScanStatus
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicParser

class BleCameraWifiProvisioningStatusParser :
    BleGattCharacteristicParser<BleCameraWifiProvisioningScanStatus> {

    override fun parseData(bytes: ByteArray): BleCameraWifiProvisioningScanStatus? {
        // Only byte zero is read, so longer values parse the same, and an empty array throws
        // NoSuchElementException.
        val wifiScanStatusByte = bytes.first()
        return BleCameraWifiProvisioningScanStatus.fromByte(wifiScanStatusByte)
    }
}
