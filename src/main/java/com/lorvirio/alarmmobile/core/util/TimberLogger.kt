/*
 * Forwards every CoreLogger call, with its message and any throwable, to the BaseLogger method of
 * the same name and arguments, so the output format and destination are whatever BaseLogger does.
 */
package com.lorvirio.alarmmobile.core.util

class TimberLogger : CoreLogger {

    override fun v(message: String) {
        BaseLogger.v(message)
    }

    override fun i(message: String) {
        BaseLogger.i(message)
    }

    override fun d(message: String) {
        BaseLogger.d(message)
    }

    override fun e(message: String) {
        BaseLogger.e(message)
    }

    override fun e(throwable: Throwable, message: String) {
        BaseLogger.e(throwable, message)
    }

    override fun w(message: String) {
        BaseLogger.w(message)
    }

    override fun w(throwable: Throwable, message: String) {
        BaseLogger.w(throwable, message)
    }
}
