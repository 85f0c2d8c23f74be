/*
 * Schedules a Runnable to run after a delay given in milliseconds.
 */
package com.lorvirio.alarmmobile.core.util

interface RunnableExecutor {
    fun postDelayed(runnable: Runnable, delayMillis: Long)
}
