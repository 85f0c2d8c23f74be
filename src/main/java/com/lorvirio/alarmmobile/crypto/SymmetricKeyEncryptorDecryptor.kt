/*
 * Symmetric cipher contract that takes an explicit IV on each call, where null signals failure.
 */
package com.lorvirio.alarmmobile.crypto

interface SymmetricKeyEncryptorDecryptor {

    fun encrypt(plaintext: ByteArray, iv: ByteArray): ByteArray?

    fun decrypt(ciphertext: ByteArray, iv: ByteArray): ByteArray?
}
