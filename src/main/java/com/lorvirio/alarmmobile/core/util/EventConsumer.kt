package com.lorvirio.alarmmobile.core.util

/**
 * An event interface a pipe can run into
 */
interface EventConsumer {

    /**
     * Consume the event in the current transaction thread
     * @param feedback indicates whether to execute the consumption from a background thread. Methods implementing this with feedback == true
     * should consume the event in appropriate thread.
     */
    fun consume(feedback: Boolean)

    /**
     * When true, EventSynchronizer bypasses the pipe and consumes the event at once with feedback
     * false.
     */
    fun isUrgent(): Boolean
}
