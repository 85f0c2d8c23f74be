package com.lorvirio.alarmmobile.crypto.pake

import com.lorvirio.alarmmobile.crypto.AesGcmEncryptorDecryptor
import com.lorvirio.alarmmobile.crypto.AlarmCryptoLogger
import com.lorvirio.alarmmobile.crypto.SymmetricKeyEncryptorDecryptor
import com.lorvirio.alarmmobile.crypto.curve.ECCurveConstants
import com.lorvirio.alarmmobile.crypto.curve.ECP256CurveConstants
import com.lorvirio.alarmmobile.crypto.curve.decompressPoint
import com.lorvirio.alarmmobile.crypto.pake.model.ConfirmationKeys
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParameters
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsRequest
import com.lorvirio.alarmmobile.crypto.pake.model.PBKDFParamsResponse
import com.lorvirio.alarmmobile.crypto.pake.model.Pake1
import com.lorvirio.alarmmobile.crypto.pake.model.Pake2
import com.lorvirio.alarmmobile.crypto.pake.model.Pake3
import com.lorvirio.alarmmobile.crypto.pake.model.PakeValuesInitiator
import com.lorvirio.alarmmobile.crypto.pake.model.toByteArray
import com.lorvirio.alarmmobile.crypto.pake.state.Pake1PrerequisiteState
import com.lorvirio.alarmmobile.crypto.pake.state.Pake2PrerequisiteState
import com.lorvirio.alarmmobile.crypto.pake.state.Pake3PrerequisiteState
import com.lorvirio.alarmmobile.crypto.pake.state.PakeFinishedPrerequisiteState
import com.lorvirio.alarmmobile.crypto.pake.state.Spake2PlusStateManager
import com.lorvirio.alarmmobile.crypto.pake.state.Spake2PlusStateManagerImpl
import com.lorvirio.alarmmobile.crypto.utils.toByteArrayLittleEndian
import com.lorvirio.alarmmobile.crypto.utils.toUShort
import com.lorvirio.alarmmobile.crypto.utils.toUnsignedByteArray

import java.math.BigInteger

import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.util.encoders.Hex

/**
 * Implementation of the PAKE. This class does not keep track of the state, only calculates values. It stores the
 * calculated information in the [stateManager].
 * @param stateManager Manages the internal state of the [Spake2Plus] instance, primarily intermediate values of the PAKE
 * @param cipherSuite Abstracted implementation of cryptographic functions used by the PAKE
 * @param curveConstants Constant values of the Elliptic Curve Group chosen for the PAKE
 */
internal class Spake2PlusImpl(
    private val stateManager: Spake2PlusStateManager = Spake2PlusStateManagerImpl(),
    private val cipherSuite: PakeCipherSuite = Spake2PlusCipherSuite(),
    private val curveConstants: ECCurveConstants = ECP256CurveConstants,
) : Spake2Plus {
    companion object {
        /**
         * Confirmation key info
         */
        private const val CONFIRMATION_KEY_INFO = "ConfirmationKeys"

        /**
         * Prefix string
         */
        private const val CONTEXT_PREFIX_STRING = "ADC BLE PAKE V1"

        /**
         * Default Passcode Id
         */
        private val DEFAULT_PASSCODE_ID: UShort = 0.toUShort()

        /**
         * Group Size in bytes - equals 32 bytes for SECP256R1
         */
        private const val CRYPTO_GROUP_SIZE_BYTES: Int = 32

        /**
         * Orignial W size
         *
         * CRYPTO_GROUP_SIZE_BYTES + 8. (For ECP256R1 40 bytes).
         */
        private const val CRYPTO_W_SIZE_BYTES: Int = CRYPTO_GROUP_SIZE_BYTES + 8

        /**
         * W size in bits
         */
        private const val CRYPTO_W_SIZE_BITS: Int = 8 * CRYPTO_W_SIZE_BYTES

        /**
         * Shared key info
         */
        private const val SHARED_KEY_INFO = "SharedKey"

        /**
         * Initiator's random number size
         */
        private const val INITIATOR_RANDOM_SIZE: Int = 32


        private val NULL_8_BYTE_ARRAY: ByteArray = Hex.decode("0000000000000000")

        /**
         * Uses Kotlin's default UTF-8 encoding. These bytes must match the accessory's prefix
         * exactly.
         */
        private val CONTEXT_PREFIX_BYTE_VALUE: ByteArray = CONTEXT_PREFIX_STRING.toByteArray()
    }

    /**
     * Initiates the PAKE flow.
     */
    override fun getPBKDFParamsRequest(): PBKDFParamsRequest {
        AlarmCryptoLogger.d("Generating PBKDFParamsRequest")

        // Generate 32 random bytes
        val initiatorRandomBytes = ByteArray(INITIATOR_RANDOM_SIZE)
        cipherSuite.cryptoRandom(initiatorRandomBytes)

        // Generate a session id (16 bit random value)
        val initiatorSessionIdBytes = ByteArray(2)
        // Two random bytes become a session id in 0..65535.
        cipherSuite.cryptoRandom(initiatorSessionIdBytes)

        val pbkdfParamsRequest =
            PBKDFParamsRequest(
                initiatorRandomBytes, initiatorSessionIdBytes.toUShort(), DEFAULT_PASSCODE_ID, stateManager.hasPbkdfParamsResponse()
            )

        // The stored request is hashed into the transcript prefix later. Calling this again
        // replaces it.
        stateManager.setPbkdfParamsRequest(pbkdfParamsRequest)

        return pbkdfParamsRequest
    }

    /**
     * Called when the PBKDFParamsResponse message is received from the accessory
     */
    override fun pbkdfParamsResponseReceived(pbkdfParamsResponse: PBKDFParamsResponse) {
        AlarmCryptoLogger.d("Setting PBKDFParamsResponse")
        stateManager.setPbkdfParamsResponse(pbkdfParamsResponse)
    }

    /**
     * Start PAKE with value generation & PA creation
     */
    override fun getPake1(password: String): Spake2PlusResult<Pake1> =
        when (val prerequisiteStateResult = stateManager.getPake1PrerequisiteState()) {
            is Spake2PlusResult.Failure -> Spake2PlusResult.Failure(prerequisiteStateResult.error)
            is Spake2PlusResult.Success -> calculatePake1(prerequisiteStateResult.data, password)
        }

    /**
     * Calculate Pake1
     */
    private fun calculatePake1(
        prerequisiteState: Pake1PrerequisiteState,
        password: String
    ): Spake2PlusResult<Pake1> {
        AlarmCryptoLogger.d("Calculating PAKE1")

        val pakeValuesInitiator =
            generatePakeValuesInitiator(prerequisiteState.pbkdfParamsResponse.pbkdfParameters, password)
        // Null only when the PBKDF itself fails.
        if (pakeValuesInitiator == null) {
            return Spake2PlusResult.Failure(Spake2PlusError.GENERIC_ERROR)
        }
        val privateX = generatePrivateValue()
        val pake1 =
            Pake1(calculatePA(privateX, pakeValuesInitiator.w0))

        // State is written only after PA succeeds. privateX is needed again to compute Z when
        // Pake2 arrives.
        setStateFromPake1(pakeValuesInitiator, privateX, pake1)

        return Spake2PlusResult.Success(pake1)
    }

    /**
     * Generate w0, w1 values from the PBKDF parameters and the password
     */
    private fun generatePakeValuesInitiator(
        pbkdfParametersResponse: PBKDFParameters,
        password: String
    ): PakeValuesInitiator? {
        // Generate w0, w1 from pbkdf Params
        val pakeValuesBytes =
            cipherSuite.cryptoPBKDF(
                password,
                pbkdfParametersResponse.salt,
                pbkdfParametersResponse.iterationCount,
                CRYPTO_W_SIZE_BITS * 2
            )

        // The PBKDF output is 2 * 320 bits = 80 bytes. The first 40 bytes give w0 and the last 40
        // give w1. Each half is 8 bytes wider than the 32-byte group, which keeps the bias of the
        // mod-n reduction small.
        return pakeValuesBytes?.let { bytes ->
            val w0Bytes = bytes.copyOfRange(0, bytes.size / 2)
            // Signum 1 reads the bytes as unsigned, so a high first bit never makes w0 negative.
            val w0Bignum = BigInteger(1, w0Bytes)

            val w1Bytes = bytes.copyOfRange(bytes.size / 2, bytes.size)
            val w1Bignum = BigInteger(1, w1Bytes)

            val w0 = w0Bignum.mod(curveConstants.n)
            val w1 = w1Bignum.mod(curveConstants.n)

            PakeValuesInitiator(w0, w1)
        }
    }

    /**
     * Generates a random private value
     */
    private fun generatePrivateValue(): BigInteger {
        val privateValueBytes = ByteArray(CRYPTO_GROUP_SIZE_BYTES)
        cipherSuite.cryptoRandom(privateValueBytes)

        // Reducing mod n keeps x inside the scalar range of the curve group.
        return BigInteger(1, privateValueBytes).mod(curveConstants.n)
    }

    /**
     * PA = (x*G) + (w0*M)
     */
    private fun calculatePA(
        x: BigInteger,
        w0: BigInteger
    ): ECPoint =
        curveConstants.g.multiply(x).add(curveConstants.M.multiply(w0)).normalize()

    /**
     * Set the state necessary for continuing the PAKE flow
     */
    private fun setStateFromPake1(
        pakeValuesInitiator: PakeValuesInitiator, privateX: BigInteger, pake1: Pake1
    ) {
        AlarmCryptoLogger.d("PAKE1 Calculated successfully, setting state...")
        stateManager.setPakeValuesInitiator(pakeValuesInitiator)
        stateManager.setPrivateX(privateX)
        stateManager.setPake1(pake1)
    }

    /**
     * Set the PB received from the Accessory
     */
    override fun setPake2(pB: ByteArray, cB: ByteArray): Spake2PlusResult<Unit> =
        when (val prerequisiteStateResult = stateManager.getPake2PrerequisiteState()) {
            is Spake2PlusResult.Failure -> Spake2PlusResult.Failure(Spake2PlusError.INVALID_STATE)
            is Spake2PlusResult.Success -> verifyPake2Values(pB, cB, prerequisiteStateResult.data)
        }

    /**
     * Determine correctness of pB & cB values
     *
     * If they are correct, set the state for next steps
     */
    private fun verifyPake2Values(
        pB: ByteArray,
        cB: ByteArray,
        prerequisiteState: Pake2PrerequisiteState
    ): Spake2PlusResult<Unit> {
        AlarmCryptoLogger.d("Verifying PAKE2 values")
        // Any exception in this block, including one thrown from confirmCB, is reported as
        // INVALID_PAKE2_PB.
        try {
            val pBEcPoint = curveConstants.createPoint(pB)

            if (confirmCB(pBEcPoint, cB, prerequisiteState)) {
                AlarmCryptoLogger.d("PAKE2 values were verified successfully, setting state...")
                stateManager.setPake2(Pake2(pBEcPoint, cB))
                return Spake2PlusResult.Success(Unit)
            } else {
                AlarmCryptoLogger.w("cB value is different than calculated value")
            }
        } catch (e: Exception) {
            AlarmCryptoLogger.pe(e, "pB was an invalid ECPoint")
            return Spake2PlusResult.Failure(Spake2PlusError.INVALID_PAKE2_PB)
        }
        // Reached only when cB did not match or a transcript step returned null.
        return Spake2PlusResult.Failure(Spake2PlusError.INVALID_PAKE2_CB)
    }

    /**
     * Calculate Z & V and the transcript
     * Hash the transcript and derive kConfirmA, kConfirmB
     * Check cB against the value expected with kConfirmB
     */
    private fun confirmCB(
        pB: ECPoint,
        cB: ByteArray,
        prerequisiteState: Pake2PrerequisiteState
    ): Boolean {
        val zAndVPair =
            calculateSharedValuesZAndV(prerequisiteState.pakeValuesInitiator, prerequisiteState.privateX, pB)
        val transcript =
            calculateTranscript(zAndVPair, pB, prerequisiteState) ?: return false

        val confirmationKeys =
            computeConfirmationKeys(transcript) ?: return false

        return confirmResponderValue(
            cB, prerequisiteState.pake1.pA, confirmationKeys.kConfirmB
        )
    }

    /**
     * Z = h*x*(pB+(-w0*N)) (uses private key)
     * V = h*w1*(pB+(-w0*N))
     *
     * Z & V share the term (pB+(-w0*N)), so it is calculated once and used for both
     */
    private fun calculateSharedValuesZAndV(pakeValuesInitiator: PakeValuesInitiator, privateX: BigInteger, pB: ECPoint): Pair<ECPoint, ECPoint> {
        // The scalars h*x and h*w1 are formed first, so each of Z and V costs a single point
        // multiplication.
        val xh = curveConstants.h.multiply(privateX)
        val mh = curveConstants.h.multiply(pakeValuesInitiator.w1)

        // pB - w0*N strips the password blinding from pB. It must use the same w0 that blinded PA.
        val pbMinusN = pB.subtract(curveConstants.N_2.multiply(pakeValuesInitiator.w0))

        return Pair(pbMinusN.multiply(xh).normalize(), pbMinusN.multiply(mh).normalize())
    }

    /**
     * TT = [context1| context2 | context3][M | N | PA | PB | Z | V | w0]
     */
    private fun calculateTranscript(zAndVPair: Pair<ECPoint, ECPoint>, pB: ECPoint, prerequisiteState: Pake2PrerequisiteState): ByteArray? {
        // Transcript order is M, N, PA, PB, Z, V, then w0. The responder must hash the same bytes
        // in the same order, or cB will never match.
        val decompressedPoints = getDecompressedPoints(
            curveConstants.M,
            curveConstants.N_2,
            prerequisiteState.pake1.pA,
            pB,
            zAndVPair.first,
            zAndVPair.second
        ).toMutableList()

        // Add w0 to list
        decompressedPoints += prerequisiteState.pakeValuesInitiator.w0.toUnsignedByteArray()

        val concatenatedList = decompressedPoints.toList()

        // Create initial context bytes
        // Order is important: [context_prefix | request | response]
        // Then concatenate point bytes (w/ lengths)
        return getPrefixBytes(prerequisiteState.pbkdfParamsRequest, prerequisiteState.pbkdfParamsResponse)?.let {
            // Every transcript entry, including w0, is preceded by its little-endian length.
            return@let it + concatenateWithLengths(concatenatedList)
        }
    }

    private fun getPrefixBytes(pbkdfParamsRequest: PBKDFParamsRequest, pbkdfParamsResponse: PBKDFParamsResponse): ByteArray? {
        // Order is [context prefix | request | response]. The stored request and response bytes
        // must be exactly those exchanged with the accessory.
        val preHashContextAndPacketBytes =
            CONTEXT_PREFIX_BYTE_VALUE + pbkdfParamsRequest.toByteArray() + pbkdfParamsResponse.toByteArray()

        // The prefix is len(hash) | hash | 8 zero bytes | 8 zero bytes. If hashing fails, the
        // transcript is null and confirmCB returns false.
        return cipherSuite.cryptoHash(preHashContextAndPacketBytes)?.let { hash ->
            hash.len() + hash + NULL_8_BYTE_ARRAY + NULL_8_BYTE_ARRAY
        }
    }

    private fun getDecompressedPoints(vararg ecPoints: ECPoint): List<ByteArray> =
        ecPoints.map { it.decompressPoint() }

    private fun concatenateWithLengths(byteArrays: List<ByteArray>): ByteArray =
        byteArrays.fold(ByteArray(0)) { acc, bytes -> acc + bytes.len() + bytes }

    /**
     * Length as a little endian number
     */
    private fun ByteArray.len(): ByteArray {
        return size.toByteArrayLittleEndian()
    }

    /**
     * Compute Confirmation Keys kConfirmA, kConfirmB, kMain
     *
     * @param transcript -> Calculated TT
     * @return kMain, kConfirmA, kConfirmB
     */
    private fun computeConfirmationKeys(transcript: ByteArray): ConfirmationKeys? {
        val hashedTranscript =
            cipherSuite.cryptoHash(transcript) ?: return null

        // The transcript hash is passed as the first ConfirmationKeys value, documented above as
        // kMain. calculateSharedKey derives the session key from kMain.
        val aadValue = hashedTranscript // This value is used later to help create shared key

        val confirmationKeyInfo = CONFIRMATION_KEY_INFO.toByteArray()
        // Requests two digests of output. For example, with a 32-byte digest, 64 bytes come back:
        // kConfirmA is bytes 0-31 and kConfirmB is bytes 32-63.
        val confirmationKeys =
            cipherSuite.cryptoKDF(
                aadValue, null, confirmationKeyInfo,
                cipherSuite.getDigestSizeBytes() * 2
            ) ?: return null
        val kConfirmA = confirmationKeys.copyOfRange(0, confirmationKeys.size / 2)
        val kConfirmB = confirmationKeys.copyOfRange(confirmationKeys.size / 2, confirmationKeys.size)

        val confirmationMainKeys = ConfirmationKeys(aadValue, kConfirmA, kConfirmB)
        // The keys are stored here, before cB is compared. Pake2 is stored only when cB matches.
        stateManager.setConfirmationKeys(confirmationMainKeys)

        return confirmationMainKeys
    }

    private fun confirmResponderValue(
        cB: ByteArray, pA: ECPoint, kConfirmB: ByteArray
    ): Boolean =
        cB.contentEquals(cipherSuite.cryptoHmac(kConfirmB, pA.decompressPoint()))

    /**
     * Continue the PAKE by calculating Pake3
     */
    override fun getPake3(): Spake2PlusResult<Pake3> = when (val prerequisiteStateResult = stateManager.getPake3PrerequisiteState()) {
        is Spake2PlusResult.Failure -> Spake2PlusResult.Failure(prerequisiteStateResult.error)
        is Spake2PlusResult.Success -> calculatePake3(prerequisiteStateResult.data)
    }

    private fun calculatePake3(prerequisiteState: Pake3PrerequisiteState): Spake2PlusResult<Pake3> {
        AlarmCryptoLogger.d("Attempting to calculate Pake3")
        // cA is HMAC(kConfirmA, uncompressed PB), the mirror of the cB check with the roles
        // swapped.
        return cipherSuite.cryptoHmac(
            prerequisiteState.confirmationKeys.kConfirmA, prerequisiteState.pake2.pB.decompressPoint()
        )?.let { cA ->
            val pake3 = Pake3(cA)
            stateManager.setPake3(pake3)
            AlarmCryptoLogger.d("Successfully calculated Pake3")
            Spake2PlusResult.Success(pake3)
        } ?: Spake2PlusResult.Failure(Spake2PlusError.GENERIC_ERROR)
    }

    /**
     * @param optionalAssociatedData - Expected associated data in subsequent messages
     */
    override fun pakeFinishedReceived(optionalAssociatedData: ByteArray): Spake2PlusResult<SymmetricKeyEncryptorDecryptor> =
        when (val prerequisiteStateResult = stateManager.getPakeFinishedPrerequisiteState()) {
            is Spake2PlusResult.Failure -> Spake2PlusResult.Failure(prerequisiteStateResult.error)
            is Spake2PlusResult.Success -> calculateSharedKey(prerequisiteStateResult.data, optionalAssociatedData)
        }

    private fun calculateSharedKey(
        prerequisiteState: PakeFinishedPrerequisiteState,
        optionalAssociatedData: ByteArray
    ): Spake2PlusResult<SymmetricKeyEncryptorDecryptor> {
        AlarmCryptoLogger.d("PakeFinished, creating shared key")

        // Derives symmetricKeySizeBytes of key material from kMain with the info "SharedKey". A
        // null result becomes GENERIC_ERROR.
        return cipherSuite.cryptoKDF(
            prerequisiteState.confirmationKeys.kMain, null, SHARED_KEY_INFO.toByteArray(),
            cipherSuite.getSymmetricKeySizeBytes()
        )?.let {
            // The associated data is fixed into the AES-GCM instance and used for every later
            // message.
            val symmetricKeyEncryptorDecryptor = getEncryptorDecryptor(it, optionalAssociatedData)
            AlarmCryptoLogger.d("Successfully created EncryptorDecryptor")
            Spake2PlusResult.Success(symmetricKeyEncryptorDecryptor)
        } ?: Spake2PlusResult.Failure(Spake2PlusError.GENERIC_ERROR)
    }

    private fun getEncryptorDecryptor(
        // Symmetric key shared with the Accessory
        sharedSymmetricKey: ByteArray,
        associatedData: ByteArray,
    ): SymmetricKeyEncryptorDecryptor = AesGcmEncryptorDecryptor(sharedSymmetricKey, associatedData)

}
