/*
 * Contract for a stateful event pipe, where each transition method returns the pipe to use next.
 */
package com.lorvirio.alarmmobile.core.util

interface EventPipe {

    fun feed(event: EventConsumer)

    fun open(): EventPipe

    fun close(): EventPipe

    fun feedback(): EventPipe

    fun size(): Int

    fun ignore(): EventPipe

    fun state(): Int

    /**
     * Codes returned by state().
     */
    companion object {
        const val Closed: Int = 1

        const val Open: Int = 0

        const val Ignored: Int = -1
    }
}
