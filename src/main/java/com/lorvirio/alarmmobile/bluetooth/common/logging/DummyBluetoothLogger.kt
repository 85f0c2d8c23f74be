/*
 * A no-op logger that discards every message and reports debug and scan-result logging as off. The
 * library therefore logs nothing until a real logger is supplied through
 * AlarmBluetoothLogger.init.
 */
package com.lorvirio.alarmmobile.bluetooth.common.logging

internal class DummyBluetoothLogger : BluetoothLibraryLogger {

    override val isDebug = false
    override val enableScanResultLogs = false

    override fun d(message: String) {
        //Nothing
    }

    override fun e(message: String) {
        //Nothing
    }

    override fun e(t: Throwable?, message: String) {
        //Nothing
    }

    override fun w(message: String) {
        //Nothing
    }

    override fun w(t: Throwable?, message: String) {
        //Nothing
    }
}
