package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanResult

/**
 * Criteria for manually matching the data from a ScanResult to specific devices of ADC
 */
fun interface MatchDeviceCriteria {
    /**
     * @return MatchDeviceResult - how the scanned device matched the criteria
     */
    fun isCorrectDevice(scanCallbackType: Int, scanResult: ScanResult): MatchDeviceResult
}
