@file:JvmName("ECP256CurveConstantsKt")

package com.lorvirio.alarmmobile.crypto.curve

import org.bouncycastle.math.ec.ECPoint

/**
 * Extension function converting a point to its uncompressed encoding (0x04 || X || Y)
 */
fun ECPoint.decompressPoint(): ByteArray {
    // Ensures normalization
    val x = this.normalize()

    // Each coordinate encodes to a fixed 32 bytes here, giving 65 bytes total.
    return byteArrayOf( /* 04 */ 0x04) + x.xCoord.encoded + x.yCoord.encoded
}
