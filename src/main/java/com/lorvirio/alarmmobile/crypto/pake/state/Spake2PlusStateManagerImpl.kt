/*
 * Collects the values of a SPAKE2+ exchange and turns them into per-stage snapshots that later
 * steps read. Every public setter writes one field of the shared Spake2PlusState and then rebuilds
 * the four prerequisite snapshots in stage order. Setters may therefore be called in any order,
 * and a snapshot appears on the call that supplies its last missing input. Snapshot fields are
 * only ever assigned, never cleared, so once a stage is built it stays available even if a later
 * rebuild of it fails. The getters return a snapshot wrapped in Success, or INVALID_STATE when it
 * has not been built yet.
 */
package com.lorvirio.alarmmobile.crypto.pake.state

import com.lorvirio.alarmmobile.crypto.AlarmCryptoLogger
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusError
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusResult
import com.lorvirio.alarmmobile.crypto.pake.model.ConfirmationKeys
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake2
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3
import com.lorvirio.alarmmobile.crypto.pake.model.PakeValuesInitiator
import java.math.BigInteger

class Spake2PlusStateManagerImpl : Spake2PlusStateManager {
    /**
     * Raw inputs written by the setters; they are read only by the snapshot builders and
     * hasPbkdfParamsResponse.
     */
    private val state = Spake2PlusState()
    /**
     * Each snapshot stays null until all of its inputs are present. After that it is replaced only
     * by a newer successful build, never reset to null.
     */
    private var pake1PrerequisiteState: Pake1PrerequisiteState? = null
    private var pake2PrerequisiteState: Pake2PrerequisiteState? = null
    private var pake3PrerequisiteState: Pake3PrerequisiteState? = null
    private var pakeFinishedPrerequisiteState: PakeFinishedPrerequisiteState? = null

    /**
     * Checks the raw state field, not the pake1 snapshot, so this can be true while that snapshot
     * is still missing, for example when the request has not been set.
     */
    override fun hasPbkdfParamsResponse() = state.pbkdfParamsResponse != null

    override fun setPbkdfParamsRequest(pbkdfParamsRequest: PBKDFParamsRequest) {
        setState { it.pbkdfParamsRequest = pbkdfParamsRequest }
    }

    override fun setPbkdfParamsResponse(pbkdfParamsResponse: PBKDFParamsResponse) {
        setState { it.pbkdfParamsResponse = pbkdfParamsResponse }
    }

    override fun setPake1(pake1: Pake1) {
        setState { it.pake1 = pake1 }
    }

    override fun setPake2(pake2: Pake2) {
        setState { it.pake2 = pake2 }
    }

    override fun setPake3(pake3: Pake3) {
        setState { it.pake3 = pake3 }
    }

    override fun setPrivateX(privateX: BigInteger) {
        setState { it.privateX = privateX }
    }

    override fun setPakeValuesInitiator(pakeValuesInitiator: PakeValuesInitiator) {
        setState { it.pakeValuesInitiator = pakeValuesInitiator }
    }

    override fun setConfirmationKeys(confirmationKeys: ConfirmationKeys) {
        setState { it.confirmationKeys = confirmationKeys }
    }

    /**
     * Every setter goes through here, so all snapshots are rebuilt after each single change.
     * Setting a value a second time rebuilds the snapshots that depend on it with the newer value.
     */
    private fun setState(stateSetter: (Spake2PlusState) -> Unit) {
        stateSetter(state)
        setPrerequisiteStateIfValid()
    }

    // Each stage builds on the previous one; a stage whose inputs are still missing is only logged.
    private fun setPrerequisiteStateIfValid() {
        // Order matters because each builder reads the snapshot the previous one just produced.
        // Run in reverse, later stages would stay one setter call behind.
        setPake1PrerequisiteStateIfValid()
        setPake2PrerequisiteStateIfValid()
        setPake3PrerequisiteStateIfValid()
        setPakeFinishedPrerequisiteStateIfValid()
    }

    private fun setPake1PrerequisiteStateIfValid() {
        try {
            // requireNotNull throws IllegalArgumentException, which the catch turns into a debug
            // log. Example: after only setPbkdfParamsRequest, the response check fails here and
            // pake1PrerequisiteState keeps its previous value, which is null at the start.
            val pbkdfParamsResponse = requireNotNull(state.pbkdfParamsResponse) { "PBKDFParamsResponse is null" }
            val pbkdfParamRequest = requireNotNull(state.pbkdfParamsRequest) { "PBKDFParamRequest is null" }
            pake1PrerequisiteState = Pake1PrerequisiteState(
                pbkdfParamsRequest = pbkdfParamRequest,
                pbkdfParamsResponse = pbkdfParamsResponse
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.d("Pake1PrerequisiteState state is not set due to: ${e.message}")
        }
    }

    private fun setPake2PrerequisiteStateIfValid() {
        try {
            // Request and response come from the pake1 snapshot, which was rebuilt just before
            // this from the same state fields.
            val pake1PrerequisiteState =
                requireNotNull(pake1PrerequisiteState) { "Pake1PrerequisiteState is null" }
            val pake1 = requireNotNull(state.pake1) { "Pake1 is null" }
            val pakeValuesInitiator =
                requireNotNull(state.pakeValuesInitiator) { "PakeValuesInitiator is null" }
            val privateX = requireNotNull(state.privateX) { "Private value x is null" }
            pake2PrerequisiteState = Pake2PrerequisiteState(
                pake1 = pake1,
                pakeValuesInitiator = pakeValuesInitiator,
                privateX = privateX,
                pbkdfParamsRequest = pake1PrerequisiteState.pbkdfParamsRequest,
                pbkdfParamsResponse = pake1PrerequisiteState.pbkdfParamsResponse
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.d("Pake2PrerequisiteState state is not set due to: ${e.message}")
        }
    }

    private fun setPake3PrerequisiteStateIfValid() {
        try {
            // Only the presence of the pake2 snapshot is checked; none of its values are copied
            // into the pake3 snapshot.
            requireNotNull(pake2PrerequisiteState) { "Pake2PrerequisiteState is null" }
            val confirmationKeys = requireNotNull(state.confirmationKeys) { "ConfirmationKeys is null" }
            val pake2 = requireNotNull(state.pake2) { "Pake2 is null" }
            pake3PrerequisiteState = Pake3PrerequisiteState(
                pake2 = pake2,
                confirmationKeys = confirmationKeys
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.d("Pake3PrerequisiteState is not set due to ${e.message}")
        }
    }

    private fun setPakeFinishedPrerequisiteStateIfValid() {
        try {
            // pake3 must be set but is not stored in the finished snapshot, which carries only the
            // PBKDF request, the response and the confirmation keys.
            requireNotNull(state.pake3) { "pake3 is null" }
            val pake3PrerequisiteState = requireNotNull(pake3PrerequisiteState) { "pake3PrerequisiteState is null" }
            val pake1PrerequisiteState =
                requireNotNull(pake1PrerequisiteState) { "Pake1PrerequisiteState is null" }
            pakeFinishedPrerequisiteState = PakeFinishedPrerequisiteState(
                pbkdfParamsResponse = pake1PrerequisiteState.pbkdfParamsResponse,
                pbkdfParamsRequest = pake1PrerequisiteState.pbkdfParamsRequest,
                confirmationKeys = pake3PrerequisiteState.confirmationKeys
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.d("PakeFinishedPrerequisiteState is not set due to ${e.message}")
        }
    }

    /**
     * All four getters share this shape: a built snapshot is wrapped in Success, while a null one
     * is logged as a warning and mapped to INVALID_STATE, so callers never receive null.
     */
    override fun getPake1PrerequisiteState(): Spake2PlusResult<Pake1PrerequisiteState> =
        try {
            Spake2PlusResult.Success(
                requireNotNull(pake1PrerequisiteState) { "pake1PrerequisiteState is null" }
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.w("Returning INVALID_STATE error ${e.message}")
            Spake2PlusResult.Failure(Spake2PlusError.INVALID_STATE)
        }

    override fun getPake2PrerequisiteState(): Spake2PlusResult<Pake2PrerequisiteState> =
        try {
            Spake2PlusResult.Success(
                requireNotNull(pake2PrerequisiteState) { "pake2PrerequisiteState is null" }
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.w("Returning INVALID_STATE error ${e.message}")
            Spake2PlusResult.Failure(Spake2PlusError.INVALID_STATE)
        }

    override fun getPake3PrerequisiteState(): Spake2PlusResult<Pake3PrerequisiteState> =
        try {
            Spake2PlusResult.Success(
                requireNotNull(pake3PrerequisiteState) { "pake3PrerequisiteState is null" }
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.w("Returning INVALID_STATE error ${e.message}")
            Spake2PlusResult.Failure(Spake2PlusError.INVALID_STATE)
        }

    /**
     * Succeeds only after pake3 has been set and the whole chain has been built, from the PBKDF
     * messages through Pake1, the initiator values, x, Pake2 and the confirmation keys.
     */
    override fun getPakeFinishedPrerequisiteState(): Spake2PlusResult<PakeFinishedPrerequisiteState> =
        try {
            Spake2PlusResult.Success(
                requireNotNull(pakeFinishedPrerequisiteState) { "pakeFinishedPrerequisiteState is null" }
            )
        } catch (e: IllegalArgumentException) {
            AlarmCryptoLogger.w("Returning INVALID_STATE error ${e.message}")
            Spake2PlusResult.Failure(Spake2PlusError.INVALID_STATE)
        }
}
