@file:JvmName("MessageCounterKt")

package com.lorvirio.alarmmobile.crypto.pake.model

import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

/**
 * Eight bytes, big-endian, so the direction bit leads.
 */
fun MessageCounter.toBytes(): ByteArray = counter.toByteArrayBigEndian()
