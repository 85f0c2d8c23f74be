package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt

import com.lorvirio.alarmmobile.bluetooth.common.util.Result

import kotlinx.coroutines.flow.Flow

/**
 * Interface that defines methods for encrypting and decrypting messages during PAKE authenticated
 * BLE video communication.
 */
interface BleVideoEncryptorDecryptor {

    /**
     * Hot flow that emits [EncryptionDecryptionEvents] whenever an error occurs while encrypting or decrypting.
     */
    val encryptionDecryptionEvents: Flow<EncryptionDecryptionEvents>

    /**
     * Failures return Result.Error(Unit), which carries no reason, so callers cannot tell from the
     * Result why a call failed.
     */
    fun encrypt(messageToSend: ByteArray): Result<ByteArray, Unit>

    fun decrypt(receivedMessage: ByteArray): Result<ByteArray, Unit>
}
