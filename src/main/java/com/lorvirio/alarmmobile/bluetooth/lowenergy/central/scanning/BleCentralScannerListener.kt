/*
 * Callback contract for scan outcomes, with one method per kind: single and batched found devices,
 * failure status codes, Bluetooth being turned off, and timeout.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanResult
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorListener

interface BleCentralScannerListener : BluetoothRequirementErrorListener {

    fun onDeviceFoundFromScanning(scanResult: ScanResult)

    fun onScanFailed(errorStatusCode: Int)

    fun onScanStoppedFromBluetoothDisabled()

    fun onScanTimedOut()

    fun onDeviceListFoundFromScanning(scanResultList: List<ScanResult>)
}
