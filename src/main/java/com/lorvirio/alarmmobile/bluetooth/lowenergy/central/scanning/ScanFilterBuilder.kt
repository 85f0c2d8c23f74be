/*
 * Mutable builder behind the scanFilter DSL: callers set optional fields in a lambda, and build
 * hands them to ScanFilterWrapper to produce an immutable ScanFilter.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid

class ScanFilterBuilder {
    var manufacturerId: Int? = null
    var manufacturerData: ByteArray? = null
    var manufacturerDataMask: ByteArray? = null
    var serviceUuid: ParcelUuid? = null
    var deviceName: String? = null

    /**
     * Helper function that fills in a manufacturer data bitmask of 0xFF bytes for the given length.
     */
    fun fillBitMaskForLength(length: Int) {
        // For example, a length of 3 gives the mask FF FF FF, so every data byte must match;
        // ScanFilterWrapper ignores the mask unless its size equals manufacturerData's size.
        manufacturerDataMask = ByteArray(length).apply { fill(0xff.toByte()) }
    }

    fun build(): ScanFilter = ScanFilterWrapper(
        manufacturerId = manufacturerId,
        manufacturerData = manufacturerData,
        manufacturerDataMask = manufacturerDataMask,
        serviceUuid = serviceUuid,
        deviceName = deviceName
    ).scanFilter
}

fun scanFilter(block: ScanFilterBuilder.() -> Unit): ScanFilter {
    return ScanFilterBuilder().apply(block).build()
}
