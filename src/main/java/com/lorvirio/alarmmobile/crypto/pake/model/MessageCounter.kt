package com.lorvirio.alarmmobile.crypto.pake.model

import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

/** Message counter whose top bit carries the direction */
class MessageCounter(
    val direction: Direction,
    initialCount: Long = 0L,
) {
    private var _counter: Long = initialCount

    /**
     * Top bit is direction
     * */
    private val sequenceNumber: Long
        get() = _counter and SEQUENCE_MASK

    enum class Direction {
        PROVER,
        VERIFIER,
    }

    /**
     * Overrides any top bit in initialCount: initialCount 5 gives counter 5 for PROVER and
     * Long.MIN_VALUE or 5 for VERIFIER.
     */
    init {
        _counter =
            when (direction) {
                // Mask out direction mask
                Direction.PROVER -> _counter and SEQUENCE_MASK
                // direction = 1
                Direction.VERIFIER -> _counter or DIRECTION_MASK
            }
    }

    val counter: Long
        get() = _counter

    fun incrementSequenceNumber() {
        // Bumps only the low 63 bits and puts back the stored direction bit, so the direction
        // survives each increment.
        _counter = (sequenceNumber + 1) or (_counter and DIRECTION_MASK)
    }

    companion object {
        const val MESSAGE_COUNTER_SIZE_BYTES = Long.SIZE_BYTES

        /** If the direction is 1, then the sequence number is 2 ^ 63, or in other words
         * MIN_VALUE in kotlin
         * */
        const val DIRECTION_MASK = Long.MIN_VALUE

        /** Removes the direction section from the sequence number */
        private const val SEQUENCE_MASK = Long.MAX_VALUE
    }
}

/**
 * Eight bytes, big-endian, so the direction bit leads.
 */
fun MessageCounter.toBytes(): ByteArray = counter.toByteArrayBigEndian()
