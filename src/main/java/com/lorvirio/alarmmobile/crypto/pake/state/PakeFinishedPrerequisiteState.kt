/*
 * Carries both PBKDF parameter objects and the confirmation keys as one data-class value. Its
 * constructor takes the response before the request, so named arguments avoid swapping them.
 */
package com.lorvirio.alarmmobile.crypto.pake.state

import com.lorvirio.alarmmobile.crypto.pake.model.ConfirmationKeys
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse

data class PakeFinishedPrerequisiteState(
    val pbkdfParamsResponse: PBKDFParamsResponse,
    val pbkdfParamsRequest: PBKDFParamsRequest,
    val confirmationKeys: ConfirmationKeys,
)
