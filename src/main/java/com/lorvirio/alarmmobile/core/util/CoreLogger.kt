/*
 * Logging contract of seven methods taking a message; e and w each also have an overload that
 * takes a throwable.
 */
package com.lorvirio.alarmmobile.core.util

interface CoreLogger {

    fun v(message: String)

    fun i(message: String)

    fun d(message: String)

    fun e(message: String)

    fun e(throwable: Throwable, message: String)

    fun w(message: String)

    fun w(throwable: Throwable, message: String)
}
