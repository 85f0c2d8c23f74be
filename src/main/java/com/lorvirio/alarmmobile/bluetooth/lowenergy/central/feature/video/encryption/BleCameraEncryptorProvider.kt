/*
 * Creates a BleCameraEncryptor bound to the given public key.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption

fun interface BleCameraEncryptorProvider {
    fun provideBleCameraEncryptor(publicKey: ByteArray): BleCameraEncryptor
}
