/*
 * Adapts the bluetooth library's BluetoothLibraryLogger interface to MobileTechLogger, forwarding
 * each debug, error and warning call unchanged, while isDebug and enableScanResultLogs are fixed
 * to false and cannot be turned on at runtime.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import com.lorvirio.alarmmobile.bluetooth.common.logging.BluetoothLibraryLogger

class AlarmLoggerWrapper : BluetoothLibraryLogger {
    private val debugEnabled = false
    override val enableScanResultLogs = false

    override val isDebug: Boolean
        get() = debugEnabled

    override fun d(message: String) {
        MobileTechLogger.d(message)
    }

    override fun e(message: String) {
        MobileTechLogger.e(message)
    }

    override fun e(t: Throwable?, message: String) {
        MobileTechLogger.e(t, message)
    }

    override fun w(message: String) {
        MobileTechLogger.w(message)
    }

    override fun w(t: Throwable?, message: String) {
        MobileTechLogger.w(t, message)
    }
}
