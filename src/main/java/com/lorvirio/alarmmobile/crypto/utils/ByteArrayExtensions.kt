/*
 * Converts primitive values to and from fixed-width byte arrays in big- or little-endian order.
 * Signed values keep their two's-complement bits, and a BigInteger is written through Bouncy
 * Castle with no sign byte.
 */
package com.lorvirio.alarmmobile.crypto.utils

import java.math.BigInteger
import org.bouncycastle.util.BigIntegers

fun Int.toByteArrayBigEndian() = byteArrayOf(
    (this shr 24).toByte(),
    (this shr 16).toByte(),
    (this shr 8).toByte(),
    this.toByte()
)

fun Long.toByteArrayBigEndian(): ByteArray {
    val result = ByteArray(8)
    for (i in 0..7) {
        // Byte i of the value lands at index 7 - i, so 0x0102 gives 00 00 00 00 00 00 01 02.
        result[7 - i] = (this shr (8 * i)).toByte()
    }
    return result
}

fun Long.toByteArrayLittleEndian(): ByteArray {
    val result = ByteArray(8)
    for (i in 0..7) {
        result[i] = (this shr (8 * i)).toByte()
    }
    return result
}

/**
 * The transcript's length fields are 8 bytes, so an Int is widened to a Long first.
 */
fun Int.toByteArrayLittleEndian(): ByteArray = toLong().toByteArrayLittleEndian()

fun UShort.toByteArrayBigEndian() =
    byteArrayOf(
        (this.toInt() shr 8).toByte(),
        this.toByte()

    )

fun Boolean.toByteArray() =
    byteArrayOf(
        if (this) 1 else 0
    )

fun ByteArray.toUShort(): UShort {
    val result = ByteArray(2)
    // The target width is 4 / 2 = 2 bytes, so a one-byte input [0x7F] is left-padded to 00 7F,
    // giving 127.
    for (i in 0 until kotlin.Int.SIZE_BYTES / kotlin.Short.SIZE_BYTES - this.size) {
        result[i] = 0
    }
    for (i in kotlin.Int.SIZE_BYTES / kotlin.Short.SIZE_BYTES - this.size until kotlin.Int.SIZE_BYTES / kotlin.Short.SIZE_BYTES) {
        result[i] = this[i - (kotlin.Int.SIZE_BYTES / kotlin.Short.SIZE_BYTES - this.size)]
    }
    return ((result[0].toUShort() and 0xFFu).toUInt() shl 8 or (result[1].toUShort() and 0xFFu).toUInt()).toUShort()
}

fun BigInteger.toUnsignedByteArray(): ByteArray =
    BigIntegers.asUnsignedByteArray(this)
