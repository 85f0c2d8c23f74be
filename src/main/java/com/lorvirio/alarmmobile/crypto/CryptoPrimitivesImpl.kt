/*
 * Carries out the CryptoPrimitives operations with JCA engines for hashing, HMAC, randomness and
 * PBKDF2, and with Bouncy Castle's HKDF for cryptoKDF. Each call builds a fresh engine, so the
 * singleton shares no mutable state between calls. Failures become null, and most are logged
 * through AlarmCryptoLogger, which drops messages until its init has run.
 */
package com.lorvirio.alarmmobile.crypto

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException

import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * Implementation of the `CryptoPrimitives` interface, providing cryptographic services.
 * This class offers methods for various cryptographic operations, including hashing, HMAC, random byte generation,
 * key derivation functions, and password-based key derivation functions.
 */
object CryptoPrimitivesImpl : CryptoPrimitives {

    /**
     * Only an unknown algorithm name is caught and turned into null; for example, "SHA-256" yields
     * 32 bytes.
     */
    override fun cryptoHash(data: ByteArray, algorithm: String): ByteArray? {
        try {
            return MessageDigest.getInstance(algorithm).digest(data)
        } catch (e: NoSuchAlgorithmException) {
            AlarmCryptoLogger.e(e, "No algorithm for the name $algorithm exists")
        }
        return null
    }

    /**
     * One name selects both the Mac engine and the key label, e.g. "HmacSHA256"; any exception,
     * including an empty key rejected by SecretKeySpec, is logged and yields null.
     */
    override fun cryptoHMAC(key: ByteArray, message: ByteArray, algorithm: String): ByteArray? {
        try {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key, algorithm))
            return mac.doFinal(message)
        } catch (ex: Exception) {
            AlarmCryptoLogger.pe(ex, "Exception occurred when calling cryptoHMAC for the algorithm $algorithm")
        }
        return null
    }

    /**
     * Fills the whole array in place from a new SecureRandom and returns nothing.
     */
    override fun cryptoRandom(byteArrayToFill: ByteArray) {
        SecureRandom().nextBytes(byteArrayToFill)
    }

    override fun cryptoPBKDF(
        password: String,
        salt: ByteArray,
        iterationCount: Int,
        keyLengthBits: Int,
        algorithm: String,
    ): ByteArray? {
        // Names outside the list return null without logging. The match ignores case, as the
        // provider's own lookup does.
        if (VALID_PBKDF_ALGORITHMS.none { it.equals(algorithm, ignoreCase = true) }) {
            return null
        }

        try {
            // Other exceptions propagate, since PBEKeySpec throws IllegalArgumentException for an
            // empty salt or a non-positive iteration count or key length.
            val keySpec = PBEKeySpec(
                password.toCharArray(),
                salt,
                iterationCount,
                keyLengthBits
            )
            val skf = SecretKeyFactory.getInstance(algorithm)
            return skf.generateSecret(keySpec).encoded
        } catch (e: NoSuchAlgorithmException) {
            AlarmCryptoLogger.e(e, "No algorithm of the name $algorithm exists")
        } catch (e: InvalidKeySpecException) {
            AlarmCryptoLogger.pe(e, "Invalid key spec specified")
        }
        return null
    }

    override fun cryptoKDF(key: ByteArray, salt: ByteArray?, info: ByteArray?, outputLengthBytes: Int, algorithm: String): ByteArray? {
        // This check is case-sensitive, unlike cryptoPBKDF's, so "sha-256" returns null.
        if (!VALID_DIGEST_ALGORITHMS.contains(algorithm)) {
            return null
        }

        return try {
            val parameters = HKDFParameters(key, salt, info)
            val hkdfBytesGenerator = HKDFBytesGenerator(getDigest(algorithm) ?: return null)

            hkdfBytesGenerator.init(parameters)
            // HKDF caps output at 255 digest lengths, which is 8160 bytes for SHA-256; a longer or
            // negative length throws, and the catch returns null without logging.
            ByteArray(outputLengthBytes).apply {
                hkdfBytesGenerator.generateBytes(this, 0, outputLengthBytes)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each name in VALID_DIGEST_ALGORITHMS needs a branch here, or cryptoKDF returns null for it.
     */
    private fun getDigest(algorithm: String): Digest? {
        return when (algorithm) {
            "SHA-256" -> {
                SHA256Digest()
            }
            else -> {
                null
            }
        }
    }

    private val VALID_PBKDF_ALGORITHMS = arrayListOf(
        "PBKDF2WithHmacSHA1",
        "PBKDF2WithHmacSHA1And8BIT",
        "PBKDF2WithHmacSHA224",
        "PBKDF2WithHmacSHA256",
        "PBKDF2WithHmacSHA384",
        "PBKDF2WithHmacSHA512"
    )

    private val VALID_DIGEST_ALGORITHMS = arrayListOf(
        "SHA-256",
    )
}
