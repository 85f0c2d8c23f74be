package com.lorvirio.alarmmobile.crypto

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The `AesGcmEncryptorDecryptor` class provides encryption and decryption services using the AES/GCM/NoPadding
 * algorithm. It encrypts and decrypts messages with the provided shared key and associated data.
 */
class AesGcmEncryptorDecryptor(keyBytes: ByteArray, private val associatedData: ByteArray) : SymmetricKeyEncryptorDecryptor {

    /**
     * The key length selects AES-128, 192 or 256. A bad length fails only at init, so it comes
     * back as null.
     */
    private val keySpec: SecretKeySpec = SecretKeySpec(keyBytes, "AES")

    /**
     * Encrypts the given plaintext using the AES/GCM/NoPadding algorithm with the provided `iv`.
     */
    override fun encrypt(plaintext: ByteArray, iv: ByteArray): ByteArray? {
        // Any failure, whether a bad key, a bad IV or a provider error, is logged and returns null
        // instead of throwing.
        return try {
            // With a 128-bit tag, the ciphertext is the plaintext length plus 16 bytes.
            val gcmParameterSpec = GCMParameterSpec(AUTHENTICATION_TAG_LENGTH, iv)

            val cipher = Cipher.getInstance(CIPHER_NAME).apply {
                init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec)
                // Decrypt must pass the same associated data, or the tag check fails.
                updateAAD(associatedData)
            }
            cipher.doFinal(plaintext)
        } catch (e: Exception) {
            AlarmCryptoLogger.pe(e, "Exception occurred when trying to encrypt message, ${e.message}")
            null
        }
    }

    /**
     * Decrypts the given ciphertext using the AES/GCM/NoPadding algorithm with the provided `iv`.
     */
    override fun decrypt(ciphertext: ByteArray, iv: ByteArray): ByteArray? {
        return try {
            val gcmParameterSpec = GCMParameterSpec(AUTHENTICATION_TAG_LENGTH, iv)

            // A new Cipher is built per call, so no cipher state is shared between calls or
            // threads.
            val cipher = Cipher.getInstance(CIPHER_NAME).apply {
                init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec)
                updateAAD(associatedData)
            }
            // A tag mismatch throws AEADBadTagException, so altered ciphertext, IV or associated
            // data yields null.
            cipher.doFinal(ciphertext)
        }  catch (e: Exception) {
            AlarmCryptoLogger.pe(e, "Exception occurred when trying to decrypt message, ${e.message}")
            null
        }
    }

    companion object {
        private const val CIPHER_NAME = "AES/GCM/NoPadding"
        private const val AUTHENTICATION_TAG_LENGTH = 128
    }
}
