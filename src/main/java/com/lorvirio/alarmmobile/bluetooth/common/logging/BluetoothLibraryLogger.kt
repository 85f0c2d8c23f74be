/*
 * A client implements this contract to receive the Bluetooth library's debug, error and warning
 * messages and to switch debug and scan-result logging on.
 */
package com.lorvirio.alarmmobile.bluetooth.common.logging

interface BluetoothLibraryLogger {
    val isDebug: Boolean

    val enableScanResultLogs: Boolean

    fun d(message: String)

    fun e(message: String)

    fun e(t: Throwable?, message: String)

    fun w(message: String)

    fun w(t: Throwable?, message: String)
}
