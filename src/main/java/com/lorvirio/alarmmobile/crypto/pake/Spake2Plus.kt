package com.lorvirio.alarmmobile.crypto.pake

import com.lorvirio.alarmmobile.crypto.SymmetricKeyEncryptorDecryptor
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3

/**
 * Abstraction of the SPAKE2+ protocol
 * to enable the set-up of an encrypted channel for the transmission of data.
 */
interface Spake2Plus {

    /**
     * Generates the first Pake1 message containing pA, a PAKE challenge
     */
    fun getPake1(password: String): Spake2PlusResult<Pake1>

    /**
     * Returns the PBKDFParamsRequest
     */
    fun getPBKDFParamsRequest(): PBKDFParamsRequest

    /**
     * Store the received PBKDFParamsRequest response
     *
     * @param pbkdfParamsResponse
     *          Response containing the PBKDF parameters
     */
    fun pbkdfParamsResponseReceived(pbkdfParamsResponse: PBKDFParamsResponse)

    /**
     * Stores the pB and cB values received in the Pake2 message
     * @param pB: ByteArray containing the pB value of the Pake2 message
     * @param cB: ByteArray containing the cB value of the Pake2 message
     * @return Spake2PlusResult containing Unit if the values were correctly stored, specifying the error otherwise
     */
    fun setPake2(pB: ByteArray, cB: ByteArray) : Spake2PlusResult<Unit>

    /**
     * Generates the Pake3 message containing cA, the key confirmation value
     */
    fun getPake3(): Spake2PlusResult<Pake3>

    /**
     * Called when the Pake Finished message is received
     * @param optionalAssociatedData
     *          Additional information corresponding to the PASE establishment procedure
     * @return Spake2PlusResult
     *          containing the SymmetricKeyEncryptorDecryptor to encrypt and decrypt the exchanged information
     */
    fun pakeFinishedReceived(optionalAssociatedData: ByteArray): Spake2PlusResult<SymmetricKeyEncryptorDecryptor>
}
