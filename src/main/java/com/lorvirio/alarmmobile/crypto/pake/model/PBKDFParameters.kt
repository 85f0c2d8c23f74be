/*
 * Pairs an iteration count with a salt, comparing and hashing the salt by content so instances
 * with equal bytes match.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

data class PBKDFParameters(
    val iterationCount: Int,
    val salt: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PBKDFParameters

        if (!salt.contentEquals(other.salt)) return false

        return iterationCount == other.iterationCount
    }

    override fun hashCode(): Int {
        // With salt content hash h and iteration count 1000, the result is 31 * h + 1000.
        var result = salt.contentHashCode()
        result = 31 * result + iterationCount
        return result
    }
}
