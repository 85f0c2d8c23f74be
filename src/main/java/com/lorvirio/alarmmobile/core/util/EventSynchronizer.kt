package com.lorvirio.alarmmobile.core.util

/**
 * Synchronize event feeding based on a current transaction state
 */
class EventSynchronizer {

    /**
     * Each transition swaps in the pipe that the current pipe returns.
     */
    private var pipe: EventPipe

    init {
        pipe = OpenEventPipe()
    }

    @Synchronized
    fun feed(event: EventConsumer) {
        if (event.isUrgent()) { // consume any urgent event no matter the state and interrupt pipe logic
            event.consume(false)
        } else {
            pipe.feed(event)
        }
    }

    /**
     * Mark the synchronatizer as "going to feed data"
     */
    @Synchronized
    fun close() {
        pipe = pipe.close()
    }

    /**
     * Mark the synchronatizer as "done processing". Executing thread
     * should not be the same as the background thread
     */
    @Synchronized
    fun open() {
        // Queued events are consumed here with feedback false while the lock is held.
        pipe = pipe.open()
    }

    /**
     * Mark the synchronatizer as "done processing". Can be called
     * on the background thread.
     */
    @Synchronized
    fun feedback() {
        // Same as open, but queued consumers receive feedback true.
        pipe = pipe.feedback()
    }

    @Synchronized
    fun count(): Int {
        return pipe.size()
    }

    @Synchronized
    fun ignore() {
        // Discards queued events; later feeds are dropped until open or close.
        pipe = pipe.ignore()
    }

    @Synchronized
    fun state(): Int {
        return pipe.state()
    }
}
