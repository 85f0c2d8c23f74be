// Stand-in: the BLE camera's side of SPAKE2+ (the verifier), a device these machines lack.
// Computed with BouncyCastle alone, not with the app's crypto classes, from the password the camera is given.
package com.lorvirio.alarmmobile.stubs.camera

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.encoders.Hex

class CameraSpake2Verifier(
    private val password: String,
    val salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
    val iterations: Int = 1000,
) {
    private val curve = ECNamedCurveTable.getParameterSpec("secp256r1")
    private val m = curve.curve.decodePoint(Hex.decode("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f"))
    private val n = curve.curve.decodePoint(Hex.decode("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49"))
    private val random = SecureRandom()

    val responderRandom = ByteArray(32).also { random.nextBytes(it) }
    val responderSessionId = 0x0102
    private var contextHash = ByteArray(0)
    private var pB: ECPoint? = null
    private var kConfirmA = ByteArray(0)
    private var kMain = ByteArray(0)

    /** The PBKDFParamsResponse bytes for a request: initiator random, responder random, session id, iterations, salt. */
    fun pbkdfParamsResponse(request: ByteArray): ByteArray {
        val response = request.copyOfRange(0, 32) + responderRandom + short(responderSessionId) + int(iterations) + salt
        contextHash = sha256("ADC BLE PAKE V1".toByteArray() + request + response)
        return response
    }

    /** Answers pA with pB and cB. */
    fun pake2(pAEncoded: ByteArray): Pair<ByteArray, ByteArray> {
        val pA = curve.curve.decodePoint(pAEncoded)
        val generator = PKCS5S2ParametersGenerator(SHA256Digest())
        generator.init(password.toByteArray(), salt, iterations)
        val ws = (generator.generateDerivedParameters(640) as KeyParameter).key
        val w0 = BigInteger(1, ws.copyOfRange(0, 40)).mod(curve.n)
        val w1 = BigInteger(1, ws.copyOfRange(40, 80)).mod(curve.n)
        val y = BigInteger(1, ByteArray(32).also { random.nextBytes(it) }).mod(curve.n)
        val pB = curve.g.multiply(y).add(n.multiply(w0)).normalize()
        val z = pA.subtract(m.multiply(w0)).multiply(curve.h.multiply(y)).normalize()
        val v = curve.g.multiply(w1).multiply(curve.h.multiply(y)).normalize()
        var transcript = le(contextHash.size) + contextHash + ByteArray(16)
        for (part in listOf(m, n, pA, pB, z, v).map { it.getEncoded(false) } + listOf(BigIntegers.asUnsignedByteArray(w0))) {
            transcript += le(part.size) + part
        }
        kMain = sha256(transcript)
        val keys = hkdf(kMain, "ConfirmationKeys", 64)
        kConfirmA = keys.copyOfRange(0, 32)
        this.pB = pB
        return pB.getEncoded(false) to hmac(keys.copyOfRange(32, 64), pA.getEncoded(false))
    }

    /** Checks the prover's cA. */
    fun confirm(cA: ByteArray): Boolean = cA.contentEquals(hmac(kConfirmA, pB!!.getEncoded(false)))

    /** The AES-128 session key both sides derive. */
    fun sessionKey(): ByteArray = hkdf(kMain, "SharedKey", 16)

    private fun sha256(data: ByteArray) = ByteArray(32).also { SHA256Digest().run { update(data, 0, data.size); doFinal(it, 0) } }

    private fun hmac(key: ByteArray, data: ByteArray) = ByteArray(32).also {
        HMac(SHA256Digest()).run { init(KeyParameter(key)); update(data, 0, data.size); doFinal(it, 0) }
    }

    private fun hkdf(key: ByteArray, info: String, length: Int) = ByteArray(length).also {
        HKDFBytesGenerator(SHA256Digest()).run { init(HKDFParameters(key, null, info.toByteArray())); generateBytes(it, 0, length) }
    }

    private fun le(value: Int) = ByteArray(8) { (value.toLong() shr (8 * it)).toByte() }
    private fun short(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    private fun int(value: Int) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
}
