/*
 * Routes the Bluetooth library's log calls to a client-supplied BluetoothLibraryLogger. It starts
 * with a no-op DummyBluetoothLogger until init swaps a real one in. The init and logging methods
 * are synchronized on this object, so swapping the logger never interleaves with a log call.
 */
package com.lorvirio.alarmmobile.bluetooth.common.logging

internal object AlarmBluetoothLogger {

    private var logger: BluetoothLibraryLogger = DummyBluetoothLogger()

    @Synchronized
    fun init(libClientLogger: BluetoothLibraryLogger) {
        logger = libClientLogger
    }

    @Synchronized
    fun d(message: String) {
        // Debug messages are dropped unless the current logger reports isDebug, while errors and
        // warnings always pass through.
        if (isDebug()) logger.d(message)
    }

    @Synchronized
    fun e(message: String) = logger.e(message)

    @Synchronized
    fun e(t: Throwable?, message: String) = logger.e(t, message)


    @Synchronized
    fun w(message: String) = logger.w(message)

    @Synchronized
    fun w(t: Throwable?, message: String) = logger.w(t, message)

    private fun isDebug() = logger.isDebug

    fun getEnableScanResultLogs(): Boolean {
        return logger.enableScanResultLogs
    }
}
