/*
 * Groups the first PAKE message, the initiator values, the private scalar and both PBKDF parameter
 * objects into one read-only holder. As a plain class, two instances compare by reference, not by
 * field values.
 */
package com.lorvirio.alarmmobile.crypto.pake.state

import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.PakeValuesInitiator
import java.math.BigInteger

class Pake2PrerequisiteState(
    val pake1: Pake1,
    val pakeValuesInitiator: PakeValuesInitiator,
    val privateX: BigInteger,
    val pbkdfParamsRequest: PBKDFParamsRequest,
    val pbkdfParamsResponse: PBKDFParamsResponse,
)
