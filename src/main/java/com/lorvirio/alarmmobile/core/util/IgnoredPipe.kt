/*
 * Drops every fed event and reports a size of zero. Feedback and ignore keep this pipe, while open
 * and close leave the ignored state by returning fresh open or closed pipes.
 */
package com.lorvirio.alarmmobile.core.util

internal class IgnoredPipe : EventPipe {
    override fun open(): EventPipe {
        return OpenEventPipe()
    }

    override fun close(): EventPipe {
        return ClosedEventPipe()
    }

    override fun feedback(): EventPipe {
        return this
    }

    override fun ignore(): EventPipe {
        return this
    }

    override fun feed(event: EventConsumer) {}

    override fun size(): Int {
        return 0
    }

    override fun state(): Int {
        return EventPipe.Ignored
    }
}
