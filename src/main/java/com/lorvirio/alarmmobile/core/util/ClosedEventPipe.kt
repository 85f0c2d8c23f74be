/*
 * Holds fed events in a first-in, first-out queue instead of running them. Calling open or
 * feedback drains the queue in feed order, passing false or true respectively to each consume, and
 * returns a fresh open pipe. Close keeps this same pipe, while ignore discards the queued events
 * and returns an ignored pipe.
 */
package com.lorvirio.alarmmobile.core.util

import java.util.LinkedList
import java.util.Queue

internal class ClosedEventPipe : EventPipe {
    private val queue: Queue<EventConsumer> = LinkedList()

    override fun feed(event: EventConsumer) {
        queue.add(event)
    }

    override fun open(): EventPipe {
        return consumeEvents(false)
    }

    override fun close(): EventPipe {
        return this
    }

    override fun feedback(): EventPipe {
        return consumeEvents(true)
    }

    override fun size(): Int {
        return queue.size
    }

    override fun ignore(): EventPipe {
        queue.clear()

        return IgnoredPipe()
    }

    private fun consumeEvents(feedback: Boolean): OpenEventPipe {
        val size = queue.size

        for (i in 0 until size) {
            queue.remove().consume(feedback)
        }

        return OpenEventPipe()
    }

    override fun state(): Int {
        return EventPipe.Closed
    }
}
