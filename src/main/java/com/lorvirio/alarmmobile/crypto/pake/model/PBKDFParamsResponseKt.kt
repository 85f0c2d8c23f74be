@file:JvmName("PBKDFParamsResponseKt")

package com.lorvirio.alarmmobile.crypto.pake.model

import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

/**
 * Fields are joined in order with no length prefixes, so the reader must know each length.
 */
fun PBKDFParamsResponse.toByteArray(): ByteArray = initiatorRandom + responderRandom + responderSessionId.toByteArrayBigEndian() + pbkdfParameters.toByteArray()

fun PBKDFParameters.toByteArray(): ByteArray = iterationCount.toByteArrayBigEndian() + salt
