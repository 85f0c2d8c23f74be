package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid

/**
 * Wrapper class that wraps the immutable ScanFilter
 * Makes use of ScanFilter.Builder in order to create an immutable ScanFilter
 * Do not access ScanFilter.Builder outside of this wrapper
 */
class ScanFilterWrapper(
    private val manufacturerId: Int?,
    private val manufacturerData: ByteArray?,
    private val manufacturerDataMask: ByteArray?,
    private val serviceUuid: ParcelUuid?,
    private val deviceName: String?
) {

    /**
     * Only the optional parameters that are set and valid are applied to the ScanFilter
     */
    val scanFilter: ScanFilter = ScanFilter.Builder()
        .setManufacturerDataIfValid()
        .setServiceUuidIfValid()
        .setDeviceNameIfValid()
        .build()

    /**
     * The mask is only applied when it has the same length as the manufacturer data
     */
    private fun ScanFilter.Builder.setManufacturerDataIfValid(): ScanFilter.Builder {

        // Data without an id, or an id without data, adds no manufacturer criterion to the filter.
        if (manufacturerId == null ||
            manufacturerData == null
        ) {
            return this
        }

        // ScanFilter.Builder throws IllegalArgumentException for a mask of a different length.
        // Such a mask is therefore dropped, and the data is matched without one.
        return if (manufacturerDataMask == null ||
            manufacturerDataMask.size != manufacturerData.size
        ) {

            setManufacturerData(
                manufacturerId,
                manufacturerData
            )
        }
        else {
            setManufacturerData(
                manufacturerId,
                manufacturerData,
                manufacturerDataMask
            )
        }
    }

    private fun ScanFilter.Builder.setServiceUuidIfValid(): ScanFilter.Builder {
        // A null UUID leaves the builder unchanged.
        serviceUuid?.let(::setServiceUuid)
        return this
    }

    private fun ScanFilter.Builder.setDeviceNameIfValid(): ScanFilter.Builder {
        // Null and empty names both leave the filter without a name criterion.
        if (deviceName.isNullOrEmpty()) {
            return this
        }
        return setDeviceName(deviceName)
    }
}
