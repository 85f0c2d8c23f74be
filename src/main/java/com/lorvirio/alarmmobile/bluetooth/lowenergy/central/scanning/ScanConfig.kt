/*
 * Base for a scan setup in which subclasses supply the filters, the check on the manufacturer
 * payload and the result to report on a match. The shared matchDeviceCriteria reads the
 * manufacturer-specific data under a fixed ID from each result and passes it to
 * isExpectedManufacturingData. It returns matchDeviceSuccessResult when the check passes and
 * ContinueScanning otherwise.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanSettings
import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger

abstract class ScanConfig {

    abstract fun isExpectedManufacturingData(bytes: ByteArray?): Boolean

    abstract val scanFilters: List<ScanFilter>

    abstract val matchDeviceSuccessResult: MatchDeviceResult

    val matchDeviceCriteria: MatchDeviceCriteria = MatchDeviceCriteria { _, scanResult ->
        val manufacturerData = scanResult.scanRecord?.getAlarmManufacturingData()

        val isManufacturerDataValid = isExpectedManufacturingData(manufacturerData)

        if (isManufacturerDataValid) {
            AlarmBluetoothLogger.d("Found successful camera device match from scanning")
            matchDeviceSuccessResult
        }
        else {
            MatchDeviceResult.ContinueScanning
        }
    }

    private fun ScanRecord.getAlarmManufacturingData(): ByteArray? {
        // Manufacturer specific data stored under the ADC manufacturing data ID
        return getManufacturerSpecificData(SCAN_MANUFACTURING_DATA_ID)
    }

    companion object {
        /**
         * Hardcoded ADC manufacturing data ID
         */
        private const val SCAN_MANUFACTURING_DATA_ID = 0x06C1

        /**
         * First 2 bytes of manufacturing payload are the full payload size bytes
         */
        internal const val ADC_PREFIX_PAYLOAD_SIZE: Int = 2
    }

    /**
     * Keeps the balanced scan mode default and reports every matching advertisement.
     */
    val scanSettings = scanSettings {
        callbackType = ScanSettings.CALLBACK_TYPE_ALL_MATCHES
    }
}
