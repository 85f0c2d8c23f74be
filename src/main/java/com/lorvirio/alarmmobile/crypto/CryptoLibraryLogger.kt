/*
 * Logging contract an application hands to AlarmCryptoLogger.init, which checks isDebug before
 * forwarding debug messages and forwards warnings and errors directly.
 */
package com.lorvirio.alarmmobile.crypto

interface CryptoLibraryLogger {
    fun isDebug(): Boolean

    fun d(message: String)

    fun e(message: String)

    fun e(t: Throwable, message: String)

    fun pe(message: String)

    fun pe(t: Throwable, message: String)

    fun w(message: String)

    fun w(t: Throwable, message: String)

    fun pw(message: String)

    fun pw(t: Throwable, message: String)

    fun pd(message: String)
}
