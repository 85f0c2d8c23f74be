/*
 * Runs each fed event at once with feedback false and keeps no queue, so size is always zero.
 * Close and ignore return new closed or ignored pipes, and the other transitions keep this pipe.
 */
package com.lorvirio.alarmmobile.core.util

internal class OpenEventPipe : EventPipe {
    override fun feed(event: EventConsumer) {
        // consume the event immediately
        event.consume(false)
    }

    override fun open(): EventPipe {
        return this
    }

    override fun close(): EventPipe {
        return ClosedEventPipe()
    }

    override fun feedback(): EventPipe {
        return this
    }

    override fun ignore(): EventPipe {
        return IgnoredPipe()
    }

    override fun size(): Int {
        return 0
    }

    override fun state(): Int {
        return EventPipe.Open
    }
}
