package com.lorvirio.alarmmobile.geoservices

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.lorvirio.alarmmobile.core.util.BaseLogger

/**
 * Resolver that logs any exception thrown by the submitted work and rethrows it.
 */
open class AlarmResolver<T>(private val work: AlarmWork<T>) : CallbackToFutureAdapter.Resolver<T> {
    /**
     * The throwable is rethrown after logging, so getFuture fails the future with that same
     * exception.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<T>): Any? {
        try {
            return work.doWork(completer)
        } catch (ex: Throwable) {
            BaseLogger.e(ex, "Exception thrown on Worker")
            throw ex
        }
    }
}
