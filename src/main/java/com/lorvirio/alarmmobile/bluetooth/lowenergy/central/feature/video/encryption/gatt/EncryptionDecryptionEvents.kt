package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt

/**
 * Events related to encryption and decryption process during PAKE authenticated BLE video communication.
 */
enum class EncryptionDecryptionEvents {
    /**
     * Signals that error occurred while attempting encryption or decryption.
     */
    FAILURE
}
