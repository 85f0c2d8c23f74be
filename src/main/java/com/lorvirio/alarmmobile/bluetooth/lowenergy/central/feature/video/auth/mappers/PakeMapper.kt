package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake1Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake3Response
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3

/**
 * Compressed encoding, sent as hex in pA.
 */
internal fun Pake1.toPake1Response(): Pake1Response = Pake1Response(
    pA = pA.toCompressedHexString()
)

/**
 * The cA bytes are sent as a hex string in the cA field.
 */
internal fun Pake3.toPake3Response(): Pake3Response = Pake3Response(
    cA = cA.toHexString()
)
