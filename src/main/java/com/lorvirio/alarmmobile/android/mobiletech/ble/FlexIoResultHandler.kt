package com.lorvirio.alarmmobile.android.mobiletech.ble

import android.bluetooth.le.ScanResult
import android.util.Base64
import com.lorvirio.alarmmobile.android.mobiletech.MobileTechLogger
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions

/**
 * A handler that extracts the advertising data and rssi from a ble scan result
 */
open class FlexIoResultHandler : BleResultHandler<FlexIoResultHandler.FlexIoResultData> {

    /**
     * Check if the advertiser is an alarm device. If it is, get the advertising data and rssi. Otherwise, return null.
     */
    override fun getBleReturnObject(options: FlexIoBleScanOptions, result: ScanResult): FlexIoResultHandler.FlexIoResultData? {
        // check for the manufacturer's advertising data
        val scanRecord = result.scanRecord
        // Only results with manufacturer data under options.manufacturerId produce data. All other
        // results return null.
        if (scanRecord != null) {
            val advertisementData = scanRecord.getManufacturerSpecificData(options.manufacturerId)
            if (advertisementData != null) {
                val rssi = result.rssi
                MobileTechLogger.d("$rssi $scanRecord")
                MobileTechLogger.d(Base64.encodeToString(scanRecord.bytes, Base64.NO_WRAP))
                MobileTechLogger.d("onScanResultCalled in WebViewFragment.java")
                // NO_WRAP keeps the Base64 string on one line, without inserted newlines.
                val advertisingBase64 = Base64.encodeToString(advertisementData, Base64.NO_WRAP)

                return FlexIoResultData().apply {
                    base64AdvertisingData = advertisingBase64
                    this.rssi = rssi
                }
            }
        }
        MobileTechLogger.d("Is not an alarm device")
        return null
    }

    /**
     * rssi stays 0 until it is set from the scan result.
     */
    open class FlexIoResultData {
        var base64AdvertisingData: String? = null
        var rssi = 0
    }
}
