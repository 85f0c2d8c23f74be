/*
 * Declares a BLE scan that is started with optional filters, settings and a device-matching rule
 * and then stopped, and also exposes requirement errors, scanning state and an event flow.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorProvider

interface BleCentralScanner: BluetoothRequirementErrorProvider, BleCentralScannerStateHolder, BleCentralScannerFlowProvider {

    fun startScan(
        scanFilters: List<ScanFilter>?,
        scanSettings: ScanSettings,
        matchDeviceCriteria: MatchDeviceCriteria,
        timeoutInMilliseconds: Long = 10 * 1000 // 10 seconds
    )

    fun stopScan()
}
