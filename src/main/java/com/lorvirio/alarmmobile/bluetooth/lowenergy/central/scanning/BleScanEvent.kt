/*
 * Closed set of scan outcomes carried on the scan event flow; DeviceFound also carries the
 * callback type and whether a GATT connection should start automatically, which defaults to false.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanResult

sealed class BleScanEvent {

    class DeviceFound(
        val scanCallbackType: Int,
        val result: ScanResult,
        val shouldAutoConnectToGatt: Boolean = false
    ) : BleScanEvent()

    class DeviceListFound(
        val resultList: List<ScanResult>
    ) : BleScanEvent()

    class ScanFailed(
        val scanErrorCode: Int
    ) : BleScanEvent()

    object ScanStoppedFromBluetoothDisabled : BleScanEvent()

    object ScanTimedOutWithNoResults : BleScanEvent()
}
