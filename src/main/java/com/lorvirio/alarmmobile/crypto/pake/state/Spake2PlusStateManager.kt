/*
 * Defines a store that takes protocol values one setter at a time and hands them back as grouped
 * prerequisite states wrapped in Spake2PlusResult. Each getter's state type lists the fields that
 * step uses. For example, Pake2PrerequisiteState combines pake1, the initiator values, privateX
 * and both PBKDF objects. The interface fixes no call order and no failure behaviour, so both are
 * left to implementations.
 */
package com.lorvirio.alarmmobile.crypto.pake.state

import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusResult
import com.lorvirio.alarmmobile.crypto.pake.model.ConfirmationKeys
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake2
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3
import com.lorvirio.alarmmobile.crypto.pake.model.PakeValuesInitiator
import java.math.BigInteger

interface Spake2PlusStateManager {
    fun setPbkdfParamsRequest(pbkdfParamsRequest: PBKDFParamsRequest)
    fun setPbkdfParamsResponse(pbkdfParamsResponse: PBKDFParamsResponse)
    /**
     * Lets a caller test for the response alone without asking for a whole prerequisite state.
     */
    fun hasPbkdfParamsResponse(): Boolean
    fun setPakeValuesInitiator(pakeValuesInitiator: PakeValuesInitiator)
    fun setPrivateX(privateX: BigInteger)
    fun setPake1(pake1: Pake1)
    fun setPake2(pake2: Pake2)
    fun setPake3(pake3: Pake3)
    fun setConfirmationKeys(confirmationKeys: ConfirmationKeys)

    /**
     * The returned state holds the same two values that setPbkdfParamsRequest and
     * setPbkdfParamsResponse accept.
     */
    fun getPake1PrerequisiteState(): Spake2PlusResult<Pake1PrerequisiteState>
    fun getPake2PrerequisiteState(): Spake2PlusResult<Pake2PrerequisiteState>
    fun getPake3PrerequisiteState(): Spake2PlusResult<Pake3PrerequisiteState>
    /**
     * The returned state includes both PBKDF objects and the confirmation keys, but not pake3,
     * even though setPake3 exists.
     */
    fun getPakeFinishedPrerequisiteState(): Spake2PlusResult<PakeFinishedPrerequisiteState>
}
