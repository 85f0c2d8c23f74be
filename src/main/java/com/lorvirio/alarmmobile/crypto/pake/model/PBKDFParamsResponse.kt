/*
 * Holds both sides' random bytes, the responder's session id and the PBKDF parameters, with
 * content-based equality and hashing. Two extensions flatten the response and its nested
 * parameters into bytes.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

/**
 * Built by the mapper that reads the responder's answer, FirmwareParams.toPBKDFParamsResponse.
 */
data class PBKDFParamsResponse
    constructor(
        val initiatorRandom: ByteArray,
        val responderRandom: ByteArray,
        val responderSessionId: UShort,
        val pbkdfParameters: PBKDFParameters,
    ) {
        override fun equals(other: Any?): Boolean {
            if (javaClass != other?.javaClass) return false

            other as PBKDFParamsResponse

            if (!initiatorRandom.contentEquals(other.initiatorRandom)) return false
            if (!responderRandom.contentEquals(other.responderRandom)) return false
            if (responderSessionId != other.responderSessionId) return false
            // Delegates to PBKDFParameters.equals, which compares the salt by content, so nested
            // parameters match by value.
            if (pbkdfParameters != other.pbkdfParameters) return false

            return true
        }

        override fun hashCode(): Int {
            var result = initiatorRandom.contentHashCode()
            result = 31 * result + responderRandom.contentHashCode()
            result = 31 * result + responderSessionId.toInt()
            result = 31 * result + pbkdfParameters.hashCode()
            return result
        }
    }

/**
 * Output order is the initiator random, the responder random, the big-endian session id, then the
 * big-endian iteration count followed by the salt bytes from the extension below.
 */
fun PBKDFParamsResponse.toByteArray(): ByteArray = initiatorRandom + responderRandom + responderSessionId.toByteArrayBigEndian() + pbkdfParameters.toByteArray()

fun PBKDFParameters.toByteArray(): ByteArray = iterationCount.toByteArrayBigEndian() + salt
