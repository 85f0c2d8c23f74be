/*
 * Converts byte arrays and elliptic-curve points to lowercase hex strings and back, using
 * BouncyCastle's Hex encoder.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers

import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.encoders.Hex

/**
 * getEncoded(true) gives the compressed point form before hex encoding.
 */
internal fun ECPoint.toCompressedHexString(): String = getEncoded(true).toHexString()

internal fun ByteArray.toHexString(): String = Hex.toHexString(this)

internal fun String.hexToByteArray(): ByteArray = Hex.decode(this)
