/*
 * Encrypts a string with an RSA public key and returns Base64 text. Each call turns the stored PEM
 * key into DER and builds an X.509 key. It then encrypts the UTF-8 bytes with PKCS#1 v1.5 padding
 * and encodes the result without line breaks.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption

import android.util.Base64

import com.lorvirio.alarmmobile.bluetooth.common.util.PemFormatType
import com.lorvirio.alarmmobile.bluetooth.common.util.PemParser

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

internal class BleCameraRSAEncryptor(
    private val publicKeyPemFormat: ByteArray
) : BleCameraEncryptor {

    companion object {
        private const val RSA = "RSA"
        private const val RSA_PKCS1_PADDING_CIPHER = "RSA/None/PKCS1Padding"
    }

    override fun encrypt(plaintextData: String): String {
        val publicKeyDerFormat =
            PemParser.extractDerFormatKey(publicKeyPemFormat, PemFormatType.PublicKey)
        val rsaPublicKeySpec = X509EncodedKeySpec(publicKeyDerFormat)

        val publicKey = KeyFactory.getInstance(RSA).generatePublic(rsaPublicKeySpec)
        val cipher = Cipher.getInstance(RSA_PKCS1_PADDING_CIPHER).apply {
            init(Cipher.ENCRYPT_MODE, publicKey)
        }

        val plainTextDataBytes = plaintextData.toByteArray(Charsets.UTF_8)
        // PKCS#1 v1.5 padding limits input to the modulus size minus 11 bytes, so with a 2048-bit
        // key doFinal throws on UTF-8 input longer than 245 bytes.
        val cipherTextData = cipher.doFinal(plainTextDataBytes)

        return Base64.encodeToString(cipherTextData, Base64.NO_WRAP)
    }

}
