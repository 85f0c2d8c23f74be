package com.lorvirio.alarmmobile.android.mobiletech.ble

import android.bluetooth.le.ScanResult
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions

/**
 * An interface to return data from a ble scan
 */
interface BleResultHandler<T> {

    /**
     * get data from a ble scan
     */
    fun getBleReturnObject(options: FlexIoBleScanOptions, result: ScanResult): T?
}
