/*
 * Holds three key byte arrays and overrides equality and hashing to use their contents, because a
 * data class would otherwise compare ByteArray fields by reference.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

data class ConfirmationKeys(
    val kMain: ByteArray,
    val kConfirmA: ByteArray,
    val kConfirmB: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (javaClass != other?.javaClass) return false

        other as ConfirmationKeys

        if (!kMain.contentEquals(other.kMain)) return false
        if (!kConfirmA.contentEquals(other.kConfirmA)) return false
        if (!kConfirmB.contentEquals(other.kConfirmB)) return false

        return true
    }

    /**
     * Folds the three content hashes in field order with multiplier 31, so equal contents always
     * give equal hashes.
     */
    override fun hashCode(): Int {
        var result = kMain.contentHashCode()
        result = 31 * result + kConfirmA.contentHashCode()
        result = 31 * result + kConfirmB.contentHashCode()
        return result
    }
}
