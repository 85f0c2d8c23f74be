package com.lorvirio.alarmmobile.crypto.curve

import java.math.BigInteger

import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.encoders.Hex

/**
 * Object providing the methods and constants to work with the EC curve secp256r1
 */
object ECP256CurveConstants : ECCurveConstants {

    // region Properties

    private val curveParameterSpec: ECNamedCurveParameterSpec = ECNamedCurveTable.getParameterSpec("secp256r1")

    override val g: ECPoint = this.curveParameterSpec.g

    override val n: BigInteger = this.curveParameterSpec.n

    override val h: BigInteger = this.curveParameterSpec.h

    /**
     * Declared after curveParameterSpec because object properties initialize in order and
     * createPoint reads it. decodePoint rejects bytes not on the curve, so a bad constant makes
     * loading this object fail.
     */
    override val M = this.createPoint(
        Hex.decode("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f")
    )

    override val N_2 = this.createPoint(
        Hex.decode("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49")
    )

    // endregion

    override fun createPoint(pointBytes: ByteArray): ECPoint =
        this.curveParameterSpec.curve.decodePoint(pointBytes)

}

/**
 * Extension function converting a point to its uncompressed encoding (0x04 || X || Y)
 */
fun ECPoint.decompressPoint(): ByteArray {
    // Ensures normalization
    val normalized = this.normalize()

    // Each coordinate encodes to a fixed 32 bytes here, giving 65 bytes total.
    return byteArrayOf( /* 04 */ 0x04) + normalized.xCoord.encoded + normalized.yCoord.encoded
}
