package com.lorvirio.alarmmobile.crypto.curve

import java.math.BigInteger

import org.bouncycastle.math.ec.ECPoint

/**
 * Interface providing access to the constants required to do Elliptic Curve Cryptography
 */
interface ECCurveConstants {
    /**
     * Returns the generator point G of the curve
     */
    val g: ECPoint

    /**
     * Decodes a point of the curve from its encoded form
     * @param pointBytes
     *      ByteArray containing the encoded point
     */
    @Throws(Exception::class)
    fun createPoint(pointBytes: ByteArray): ECPoint

    /**
     * Returns n value (order of the generator G)
     */
    val n: BigInteger

    /**
     * Returns h value (cofactor of the curve)
     */
    val h: BigInteger

    /**
     * Returns M point
     */
    val M: ECPoint

    /**
     * Returns N point
     */
    val N_2: ECPoint
}
