/*
 * Wraps a symmetric cipher for PAKE-authenticated BLE video messages and frames each ciphertext
 * with a message counter. Outgoing data is encrypted with an IV built from the local PROVER
 * counter and both session IDs, then sent as counter bytes followed by ciphertext. Incoming data
 * is split into its counter and ciphertext, rejected unless the counter is VERIFIER, and decrypted
 * with an IV rebuilt from that counter. Failures return Result.Error and publish FAILURE on a
 * replaying flow.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.util.Result
import com.lorvirio.alarmmobile.crypto.SymmetricKeyEncryptorDecryptor
import com.lorvirio.alarmmobile.crypto.pake.model.MessageCounter
import com.lorvirio.alarmmobile.crypto.pake.model.toBytes

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class BleVideoEncryptorDecryptorImpl(
    private val initiatorSessionId: ByteArray,
    private val responderSessionId: ByteArray,
    private val encryptorDecryptor: SymmetricKeyEncryptorDecryptor
) : BleVideoEncryptorDecryptor {
    /**
     * Outgoing counter shared by every encrypt call; decrypt never reads or changes it.
     */
    private val messageCounter: MessageCounter = MessageCounter(MessageCounter.Direction.PROVER)

    /**
     * A replay of one lets a late collector still see the last failure, and DROP_OLDEST lets
     * tryEmit always succeed without suspending.
     */
    private val _encryptionDecryptionEvents = MutableSharedFlow<EncryptionDecryptionEvents>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val encryptionDecryptionEvents: Flow<EncryptionDecryptionEvents> =
        _encryptionDecryptionEvents.asSharedFlow()

    override fun encrypt(messageToSend: ByteArray): Result<ByteArray, Unit> {
        val iv = createIv(messageCounter)
        val cipherTextBytes = encryptorDecryptor.encrypt(messageToSend, iv)

        // A failed encryption leaves the counter unchanged, so the next call reuses the same
        // counter value.
        if (cipherTextBytes == null) {
            logAndEmitCryptoFailureEvent("Error occurred while encrypting the message")
            return Result.Error(Unit)
        }
        // The counter bytes are read before the increment, so the prefix matches the counter in
        // the IV; incrementing first would make the receiver rebuild a different IV.
        val encryptedMessageAlongWithMetaData = messageCounter.toBytes() + cipherTextBytes
        messageCounter.incrementSequenceNumber()
        return Result.Success(encryptedMessageAlongWithMetaData)
    }

    override fun decrypt(receivedMessage: ByteArray): Result<ByteArray, Unit> {
        // The message must hold at least one byte past the counter prefix, so a message of only
        // counter bytes fails here rather than in slicing.
        if (!isReceivedMessageValidSize(receivedMessage)) {
            logAndEmitCryptoFailureEvent("Error occurred while decrypting the message. Invalid message size received")
            return Result.Error(Unit)
        }
        val counter = extractMessageCounter(receivedMessage)
        // Only counters carrying the VERIFIER direction are accepted, so a message echoing this
        // side's own PROVER counter is rejected.
        if (counter.direction != MessageCounter.Direction.VERIFIER) {
            logAndEmitCryptoFailureEvent("Error occurred while decrypting the message. Received message from invalid device")
            return Result.Error(Unit)
        }
        // The IV comes from the received counter, not the local one, so it matches the IV the
        // sender used.
        val iv = createIv(counter)
        val cipherTextBytes = extractCiphertext(receivedMessage)
        val decryptedPlainTextBytes = encryptorDecryptor.decrypt(cipherTextBytes, iv)
        return if (decryptedPlainTextBytes == null) {
            logAndEmitCryptoFailureEvent("Error occurred while decrypting the message")
            Result.Error(Unit)
        } else {
            Result.Success(decryptedPlainTextBytes)
        }
    }

    /**
     * Logs the error and emits [EncryptionDecryptionEvents.FAILURE] on [encryptionDecryptionEvents].
     */
    private fun logAndEmitCryptoFailureEvent(errorMessage: String) {
        AlarmBluetoothLogger.w(errorMessage)
        _encryptionDecryptionEvents.tryEmit(EncryptionDecryptionEvents.FAILURE)
    }

    private fun createIv(messageCounter: MessageCounter): ByteArray {
        // The IV is the counter bytes, then the initiator ID, then the responder ID; the peer must
        // join them in the same order for the IVs to match.
        return messageCounter.toBytes() + initiatorSessionId + responderSessionId
    }

    private fun isReceivedMessageValidSize(byteArray: ByteArray): Boolean {
        return byteArray.size > MessageCounter.MESSAGE_COUNTER_SIZE_BYTES
    }

    private fun extractMessageCounter(byteArray: ByteArray): MessageCounter {
        val messageCounterUndecoded = byteArray.sliceArray(0 until MessageCounter.MESSAGE_COUNTER_SIZE_BYTES)
        return messageCounterUndecoded.toMessageCounter()
    }

    /**
     * Cipher text begins on index 8 and ends with the last index of the received message.
     */
    private fun extractCiphertext(receivedMessage: ByteArray): ByteArray {
        return receivedMessage.sliceArray(MessageCounter.MESSAGE_COUNTER_SIZE_BYTES until receivedMessage.size)
    }

    /**
     * Decodes the first 8 bytes as a big-endian counter; the highest bit selects the direction.
     */
    private fun ByteArray.toMessageCounter(): MessageCounter {
        // Each byte is masked with 0xff before shifting to stop sign extension, because byte 0x80
        // is -128 and toLong alone would set all upper bits. For example, the bytes 80 00 00 00 00
        // 00 00 05 give 0x8000000000000005.
        val counterValue = ((this[0].toLong() and 0xff) shl 56) or
            ((this[1].toLong() and 0xff) shl 48) or
            ((this[2].toLong() and 0xff) shl 40) or
            ((this[3].toLong() and 0xff) shl 32) or
            ((this[4].toLong() and 0xff) shl 24) or
            ((this[5].toLong() and 0xff) shl 16) or
            ((this[6].toLong() and 0xff) shl 8) or
            (this[7].toLong() and 0xff)
        // Any DIRECTION_MASK bit set gives VERIFIER, and the value passed on still holds those
        // bits.
        val direction = if ((counterValue and MessageCounter.DIRECTION_MASK) == 0L) {
            MessageCounter.Direction.PROVER
        } else {
            MessageCounter.Direction.VERIFIER
        }
        return MessageCounter(direction, counterValue)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleVideoEncryptorDecryptorImpl) return false

        // Session IDs are compared by content and the encryptor by equals, but the counter is not
        // compared, so instances at different sequence positions are equal.
        if (!initiatorSessionId.contentEquals(other.initiatorSessionId)) return false
        if (!responderSessionId.contentEquals(other.responderSessionId)) return false
        if (encryptorDecryptor != other.encryptorDecryptor) return false

        return true
    }
}
