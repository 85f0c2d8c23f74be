@file:JvmName("PBKDFParamsRequestKt")

package com.lorvirio.alarmmobile.crypto.pake.model

import com.lorvirio.alarmmobile.crypto.utils.toByteArray
import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

/**
 * Field order sets the byte layout: random, two big-endian IDs, then the flag.
 */
fun PBKDFParamsRequest.toByteArray() = initiatorRandom + initiatorSessionId.toByteArrayBigEndian() + passcodeId.toByteArrayBigEndian() + hasPBKDFParameters.toByteArray()
