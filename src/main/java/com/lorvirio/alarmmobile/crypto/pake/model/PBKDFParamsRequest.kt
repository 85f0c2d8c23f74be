/*
 * Carries the initiator's random bytes, session id, passcode id and parameter flag, and serializes
 * them into one byte sequence in a fixed field order. Equality and hashing cover every field, and
 * the random bytes are compared by content rather than by reference.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

import com.lorvirio.alarmmobile.crypto.utils.toByteArray
import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

/**
 * Built by the PAKE initiator, Spake2PlusImpl.getPBKDFParamsRequest.
 */
data class PBKDFParamsRequest
    constructor(
        val initiatorRandom: ByteArray,
        val initiatorSessionId: UShort,
        val passcodeId: UShort,
        val hasPBKDFParameters: Boolean,
    ) {
        override fun equals(other: Any?): Boolean {
            if (javaClass != other?.javaClass) return false

            other as PBKDFParamsRequest

            if (!initiatorRandom.contentEquals(other.initiatorRandom)) return false
            if (initiatorSessionId != other.initiatorSessionId) return false
            if (passcodeId != other.passcodeId) return false

            return hasPBKDFParameters == other.hasPBKDFParameters
        }

        override fun hashCode(): Int {
            var result = initiatorRandom.contentHashCode()
            result = 31 * result + initiatorSessionId.hashCode()
            result = 31 * result + passcodeId.hashCode()
            result = 31 * result + hasPBKDFParameters.hashCode()
            return result
        }
    }

/**
 * Concatenates the fields in declaration order: the random bytes unchanged, then the big-endian
 * encodings of the two ids, then the flag's encoding. Reordering these steps changes the output
 * bytes.
 */
fun PBKDFParamsRequest.toByteArray() = initiatorRandom + initiatorSessionId.toByteArrayBigEndian() + passcodeId.toByteArrayBigEndian() + hasPBKDFParameters.toByteArray()
