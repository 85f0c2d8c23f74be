/*
 * Hashing, HMAC, secure random filling and two key derivations, each picked by an algorithm name;
 * nullable results let an implementation report failure as null.
 */
package com.lorvirio.alarmmobile.crypto

/**
 * Interface for cryptography library interactions of the algorithms.
 */
interface CryptoPrimitives {
    fun cryptoHash(data: ByteArray, algorithm: String): ByteArray?

    fun cryptoHMAC(key: ByteArray, message: ByteArray, algorithm: String): ByteArray?

    fun cryptoRandom(byteArrayToFill: ByteArray)

    /**
     * keyLengthBits counts bits, whereas cryptoKDF's outputLengthBytes counts bytes.
     */
    fun cryptoPBKDF(
        password: String,
        salt: ByteArray,
        iterationCount: Int,
        keyLengthBits: Int,
        algorithm: String,
    ): ByteArray?

    fun cryptoKDF(
        key: ByteArray,
        salt: ByteArray?,
        info: ByteArray?,
        outputLengthBytes: Int,
        algorithm: String,
    ): ByteArray?
}
