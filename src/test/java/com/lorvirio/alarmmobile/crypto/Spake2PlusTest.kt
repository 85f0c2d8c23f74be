/*
 * Tests the SPAKE2+ prover Spake2PlusImpl against the in-memory CameraSpake2Verifier, and also two
 * helpers: cryptoPBKDF and AesGcmEncryptorDecryptor. The exchangeToPake2 helper runs the prover's
 * steps in the order the protocol needs: parameter request, parameter response, pake1, then pake2.
 * The camera answers each step from the bytes the prover produced. JUnit builds a new test
 * instance for each test method, so each test starts with a fresh prover in its initial state.
 */
package com.lorvirio.alarmmobile.crypto

import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusError
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusImpl
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusResult
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParameters
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.toByteArray
import com.lorvirio.alarmmobile.stubs.camera.CameraSpake2Verifier
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Spake2PlusTest {
    private val prover = Spake2PlusImpl()

    /**
     * Casts to Success, so a Failure here throws ClassCastException and fails the test at that
     * step.
     */
    private fun <T> Spake2PlusResult<T>.data() = (this as Spake2PlusResult.Success<T>).data

    private fun exchangeToPake2(camera: CameraSpake2Verifier, password: String): Spake2PlusResult<Unit> {
        val request = prover.getPBKDFParamsRequest()
        camera.pbkdfParamsResponse(request.toByteArray())
        // The response is assembled from the camera's own fields rather than parsed from bytes,
        // with responderSessionId narrowed to UShort.
        prover.pbkdfParamsResponseReceived(
            PBKDFParamsResponse(request.initiatorRandom, camera.responderRandom, camera.responderSessionId.toUShort(),
                PBKDFParameters(camera.iterations, camera.salt))
        )
        // pA is encoded uncompressed (false). The camera answers with its share pB and its
        // confirmation cB.
        val (pB, cB) = camera.pake2(prover.getPake1(password).data().pA.getEncoded(false))
        return prover.setPake2(pB, cB)
    }

    @Test
    fun exchangeWithTheCameraGivesBothSidesTheSameSessionKey() {
        val camera = CameraSpake2Verifier("123456")
        assertTrue(exchangeToPake2(camera, "123456") is Spake2PlusResult.Success)
        assertTrue(camera.confirm(prover.getPake3().data().cA))
        val aad = "camera".toByteArray()
        val appSide = prover.pakeFinishedReceived(aad).data()

        val iv = ByteArray(12) { it.toByte() }
        // The camera encrypts with its own session key under the same associated data. The app
        // side decrypting it back to the same plaintext therefore shows both sides derived the
        // same key.
        val cameraCipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(camera.sessionKey(), "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
        }
        val frame = cameraCipher.doFinal("wifi list".toByteArray())
        assertArrayEquals("wifi list".toByteArray(), appSide.decrypt(frame, iv))

        // Flipping the lowest bit of the first ciphertext byte must make authentication fail, and
        // decrypt then returns null rather than throwing.
        frame[0] = (frame[0].toInt() xor 1).toByte()
        assertNull(appSide.decrypt(frame, iv))
    }

    @Test
    fun wrongPasswordFailsConfirmation() {
        val result = exchangeToPake2(CameraSpake2Verifier("123456"), "654321")
        // A wrong password first shows up when the camera's cB is checked. After that, getPake3
        // also refuses.
        assertEquals(Spake2PlusError.INVALID_PAKE2_CB, (result as Spake2PlusResult.Failure).error)
        assertTrue(prover.getPake3() is Spake2PlusResult.Failure)
    }

    @Test
    fun stepsOutOfOrderAreRefused() {
        // The fresh prover has not yet produced a parameter request. Each step therefore reports
        // INVALID_STATE, and the zero-filled inputs are never judged on their content.
        assertEquals(Spake2PlusError.INVALID_STATE, (prover.getPake1("123456") as Spake2PlusResult.Failure).error)
        assertEquals(Spake2PlusError.INVALID_STATE, (prover.setPake2(ByteArray(65), ByteArray(32)) as Spake2PlusResult.Failure).error)
        assertTrue(prover.pakeFinishedReceived(ByteArray(0)) is Spake2PlusResult.Failure)
    }

    @Test
    fun pbkdfTakesTheStandardAlgorithmName() {
        val salt = ByteArray(16) { 1 }
        val derived = CryptoPrimitivesImpl.cryptoPBKDF("123456", salt, 1000, 256, "PBKDF2WithHmacSHA256")
        // The two calls differ only in "With" versus "with", and the test requires identical
        // output, so the algorithm name's case must not matter.
        assertArrayEquals(CryptoPrimitivesImpl.cryptoPBKDF("123456", salt, 1000, 256, "PBKDF2withHmacSHA256")!!, derived)
    }

    @Test
    fun aesGcmRoundTripAndTamperedFrame() {
        val key = ByteArray(16) { 7 }
        val iv = ByteArray(12)
        val aead = AesGcmEncryptorDecryptor(key, "ad".toByteArray())
        val sealed = aead.encrypt("secret".toByteArray(), iv)!!
        assertArrayEquals("secret".toByteArray(), aead.decrypt(sealed, iv))
        // Same key, different associated data: the tag check fails and decrypt gives null.
        assertNull(AesGcmEncryptorDecryptor(key, "other".toByteArray()).decrypt(sealed, iv))
    }
}
