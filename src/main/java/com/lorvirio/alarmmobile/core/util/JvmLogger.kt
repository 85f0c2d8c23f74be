/*
 * Prints log messages to the console: v, i and d go to standard output, while e and w go to
 * standard error.
 */
package com.lorvirio.alarmmobile.core.util

class JvmLogger : CoreLogger {

    override fun v(message: String) {
        log(message)
    }

    override fun i(message: String) {
        log(message)
    }

    override fun d(message: String) {
        log(message)
    }

    override fun e(message: String) {
        logError(message)
    }

    override fun e(throwable: Throwable, message: String) {
        logError(message)
        // The throwable's message gets its own line only when it is non-null, and no stack trace
        // is printed.
        throwable.message?.let(::logError)
    }

    override fun w(message: String) {
        logError(message)
    }

    override fun w(throwable: Throwable, message: String) {
        // Delegates to e, so both throwable overloads print the same way.
        e(throwable, message)
    }

    private fun log(message: String) {
        println(message)
    }

    private fun logError(message: String) {
        System.err.println(message)
    }
}
