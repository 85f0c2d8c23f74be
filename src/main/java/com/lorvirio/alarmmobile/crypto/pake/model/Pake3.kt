/*
 * Wraps byte array cA, with equality and hashing based on its contents rather than the array
 * reference.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

data class Pake3(
    val cA: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (javaClass != other?.javaClass) return false

        other as Pake3

        if (!cA.contentEquals(other.cA)) return false

        return true
    }

    override fun hashCode(): Int = cA.contentHashCode()
}
