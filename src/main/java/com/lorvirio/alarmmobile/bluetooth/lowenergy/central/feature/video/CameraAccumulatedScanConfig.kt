/*
 * Builds the BLE scan filter and the manufacturer-data check used to find cameras while scanning.
 * One filter matches on the manufacturer ID, a masked manufacturer-data prefix and a device name
 * derived from the optional model name. isExpectedManufacturingData repeats the prefix check on
 * raw advertisement bytes.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import android.bluetooth.le.ScanFilter
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.MatchDeviceResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.ScanConfig
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.scanFilter

class CameraAccumulatedScanConfig(private val modelName: String? = null) : ScanConfig() {

    override val scanFilters: List<ScanFilter> = listOf(scanFilter {
        manufacturerId = BleCentralManagerImpl.ALARM_MANUFACTURER_ID
        manufacturerData = expectedManufacturingDataBytes
        // Only the leading expected bytes of the manufacturer data have to match
        fillBitMaskForLength(ADC_PREFIX_PAYLOAD_SIZE)
        deviceName = deviceNameFromModelName
    })


    override val matchDeviceSuccessResult: MatchDeviceResult.SuccessfulAccumulatedMatch
        get() = MatchDeviceResult.SuccessfulAccumulatedMatch

    /**
     * The device name is the model name with the camera name prefix removed when it is present. A
     * null model name yields null.
     */
    private val deviceNameFromModelName: String?
        get() = modelName?.removePrefix(BleCameraWifiProvisionerImpl.ADC_CAMERA_NAME_PREFIX)

    private val expectedManufacturingDataBytes: ByteArray
        get() = byteArrayOf(ADC_BLE_TYPE, ADC_VERSION)

    override fun isExpectedManufacturingData(bytes: ByteArray?): Boolean {
        val expectedManuData = expectedManufacturingDataBytes
        // Only the first two bytes are compared, so [0x00, 0x00, 0x05] passes, while a null array
        // or one shorter than two bytes fails.
        val actualData = bytes?.take(expectedManuData.size)?.toByteArray()
        return actualData.contentEquals(expectedManuData)
    }


    companion object {
        internal const val ADC_BLE_TYPE: Byte = 0x00
        internal const val ADC_VERSION: Byte = 0x00

        private const val MAC_SIZE = 12
        public const val CAMERA_PAYLOAD_SIZE = 8

    }

}
