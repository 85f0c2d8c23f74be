/*
 * Wraps the single curve point pA; as a plain class, instances compare by identity.
 */
package com.lorvirio.alarmmobile.crypto.pake.model

import org.bouncycastle.math.ec.ECPoint

class Pake1(
    val pA: ECPoint,
)
