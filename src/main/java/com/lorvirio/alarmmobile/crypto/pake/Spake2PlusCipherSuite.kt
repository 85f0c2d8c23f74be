/*
 * Implements the PAKE cipher suite by passing each hash, HMAC, random, PBKDF and KDF call to the
 * injected CryptoPrimitives, along with the matching algorithm name from
 * PakeCipherSuiteAlgorithms. The digest and key sizes are fixed constants and do not follow the
 * configured algorithm names.
 */
package com.lorvirio.alarmmobile.crypto.pake

import com.lorvirio.alarmmobile.crypto.CryptoPrimitives
import com.lorvirio.alarmmobile.crypto.CryptoPrimitivesImpl

/**
 * Cipher suite implementation
 */
internal class Spake2PlusCipherSuite(
    private val pakeCipherSuiteAlgorithms: PakeCipherSuiteAlgorithms = PakeCipherSuiteAlgorithms(),
    private val cryptoPrimitives: CryptoPrimitives = CryptoPrimitivesImpl
    ): PakeCipherSuite {

    override fun getDigestSizeBytes() = DIGEST_SIZE_BYTES

    override fun getSymmetricKeySizeBytes() = SYMMETRIC_KEY_SIZE_BYTES

    override fun cryptoHash(data: ByteArray) = cryptoPrimitives.cryptoHash(data, pakeCipherSuiteAlgorithms.hashAlgorithm)

    override fun cryptoHmac(key: ByteArray, message: ByteArray) =
        cryptoPrimitives.cryptoHMAC(key, message, pakeCipherSuiteAlgorithms.hmacAlgorithm)

    override fun cryptoRandom(byteArrayToFill: ByteArray) =
        cryptoPrimitives.cryptoRandom(byteArrayToFill)

    /**
     * keyLengthBits is in bits, unlike cryptoKDF's outputLengthBytes; a 16-byte key needs 128
     * here.
     */
    override fun cryptoPBKDF(
        password: String,
        salt: ByteArray,
        iterationCount: Int,
        keyLengthBits: Int
    ): ByteArray? = cryptoPrimitives.cryptoPBKDF(password, salt, iterationCount, keyLengthBits, pakeCipherSuiteAlgorithms.pbkdfAlgorithm)

    /**
     * The KDF receives the hash algorithm name, not the HMAC name; salt and info may be null and
     * are passed on unchanged.
     */
    override fun cryptoKDF(key: ByteArray, salt: ByteArray?, info: ByteArray?, outputLengthBytes: Int): ByteArray? =
        cryptoPrimitives.cryptoKDF(key, salt, info, outputLengthBytes, pakeCipherSuiteAlgorithms.hashAlgorithm)

    // region Constants
    companion object {
        // Sizes matching SHA-256 as the accompanying hash function
        private const val SYMMETRIC_KEY_SIZE_BYTES = 16
        private const val DIGEST_SIZE_BYTES = 32
    }
    // endregion

}
