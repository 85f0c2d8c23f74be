package com.lorvirio.alarmmobile.crypto

/**
 *
 * The `AlarmCryptoLogger` object provides a centralized logging utility for the AlarmCrypto library.
 * It supports different log levels (debug, warning, error) and allows the application code to pass its
 * preferred logger.
 *
 */
object AlarmCryptoLogger {
    /**
     * Until init runs, every log call is silently dropped.
     */
    private lateinit var logger: CryptoLibraryLogger

    @Synchronized
    fun init(libClientLogger: CryptoLibraryLogger) {
        // Calling init again replaces the current logger.
        logger = libClientLogger
    }

    @Synchronized
    fun d(message: String) {
        if (::logger.isInitialized) {
            // Debug messages are passed on only while the client logger reports debug mode.
            if (isDebug()) {
                logger.d(message)
            }
        }
    }

    @Synchronized
    fun e(message: String) {
        if (::logger.isInitialized) {
            logger.e(message)
        }
    }

    @Synchronized
    fun e(t: Throwable, message: String) {
        if (::logger.isInitialized) {
            logger.e(t, message)
        }
    }

    fun pe(t: Throwable, message: String) {
        if (::logger.isInitialized) {
            logger.pe(t, message)
        }
    }

    @Synchronized
    fun w(message: String) {
        if (::logger.isInitialized) {
            logger.w(message)
        }
    }

    @Synchronized
    fun w(t: Throwable, message: String) {
        if (::logger.isInitialized) {
            logger.w(t, message)
        }
    }

    private fun isDebug(): Boolean {
        return if (::logger.isInitialized) {
            logger.isDebug()
        } else {
            false
        }
    }
}
