package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption

/**
 * Encrypts the given plain text message and returns the encrypted cipher text
 */
interface BleCameraEncryptor {
    /**
     * Input and output are both strings, so binary cipher text must come back text-encoded.
     */
    fun encrypt(plaintextData: String): String
}
