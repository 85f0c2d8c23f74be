/*
 * Outcomes of a camera authentication attempt. Only success carries a BleVideoEncryptorDecryptor.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt.BleVideoEncryptorDecryptor

sealed interface AuthenticationEvents {
    data object AuthenticationFailed : AuthenticationEvents
    data class AuthenticationSucceeded(
        val encryptorDecryptor: BleVideoEncryptorDecryptor,
    ) : AuthenticationEvents
}
