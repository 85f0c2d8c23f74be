package com.lorvirio.alarmmobile.geoservices

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Work run by AlarmResolver once the future's completer is attached.
 */
interface AlarmWork<T> {
    /**
     * The return value only labels the future. The result must be set through the completer.
     */
    fun doWork(completer: CallbackToFutureAdapter.Completer<T>): Any?
}
