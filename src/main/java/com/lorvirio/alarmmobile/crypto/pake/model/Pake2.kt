/*
 * Bundles curve point pB with byte array cB; equality is by identity, not content.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

import org.bouncycastle.math.ec.ECPoint

class Pake2(
    val pB: ECPoint,
    val cB: ByteArray,
)
