package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake1Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake3Response
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3

/**
 * Compressed encoding, sent as hex in pointA.
 */
internal fun Pake1.toPake1Response(): Pake1Response = Pake1Response(
    pointA = PA.toCompressedHexString()
)

/**
 * The CA bytes are sent as a hex string in the HMAC field.
 */
internal fun Pake3.toPake3Response(): Pake3Response = Pake3Response(
    HMAC = CA.toHexString()
)
