/*
 * Turns a video device Wi-Fi payload into JSON, replacing a non-empty password with one encrypted
 * under a public key read from the camera over GATT. Construction registers a handler for the key
 * characteristic on the connection. generateWifiPayload then suspends in getPublicKey, which
 * stores a continuation and issues the read, and the handler resumes that continuation with the
 * key bytes. The key goes to the encryptor provider, which defaults to RSA.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.BleCameraEncryptor
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.BleCameraEncryptorProvider
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.BleCameraRSAEncryptor
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.BleCameraAuthServiceModel
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicDataHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicNoParser

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class NonAuthVideoDeviceWifiPayloadGenerator(
    private val bleCentralGattConnection: BleCentralGattConnection,
    private val bleCameraEncryptorProvider: BleCameraEncryptorProvider = BleCameraEncryptorProvider {
        BleCameraRSAEncryptor(it)
    },
) : VideoDeviceWifiPayloadGenerator {
    // Resumed by the RSA public key characteristic handler once the key has been read
    private var publicKeyReadContinuation: Continuation<ByteArray>? = null

    // Registering at construction means the read issued by getPublicKey already has a handler to
    // deliver its bytes to.
    init {
        addRsaKeyCharacteristicsHandler()
    }

    override suspend fun generateWifiPayload(payload: VideoDeviceWifiPayload): String {
        // An empty password skips the key read entirely. When the read fails or times out,
        // encryptData returns null, and orEmpty turns that into an empty string.
        val encryptedPassword = payload
            .password
            .takeIf { it.isNotEmpty() }
            ?.let {
                encryptData(it)
            }.orEmpty()
        // The flag follows the result, so an empty password or a missing key gives
        // isPasswordEncrypted false together with an empty password.
        val shouldEncrypt = encryptedPassword.isNotEmpty()
        return when (payload) {
            is VideoDeviceWifiPayload.FusionDevicesWifiPayload -> payload.copy(
                isPasswordEncrypted = shouldEncrypt,
                password = encryptedPassword,
            )

            is VideoDeviceWifiPayload.ChiconyDevicesWifiPayload -> payload.copy(
                isPasswordEncrypted = shouldEncrypt,
                password = encryptedPassword,
            )
        }.toJson()
    }

    private fun addRsaKeyCharacteristicsHandler() {
        val rsaKeyCharacteristicHandlers = mapOf(
            BleCameraAuthServiceModel.RSA_PUBLIC_KEY_UUID to BleGattCharacteristicHandler(
                parser = BleGattCharacteristicNoParser(),
                dataHandler = BleGattCharacteristicDataHandler(::handleRsaPublicKey),
            ),
        )
        bleCentralGattConnection.addCharacteristicHandlers(rsaKeyCharacteristicHandlers)
    }

    private suspend fun encryptData(plaintextData: String): String? {
        val bleCameraEncryptor = getCameraEncryptor() ?: return null
        return bleCameraEncryptor.encrypt(plaintextData)
    }

    private fun handleRsaPublicKey(publicKeyBytes: ByteArray) {
        val continuation = publicKeyReadContinuation
        // Bytes that arrive when no read is waiting, such as after the continuation was cleared,
        // are logged and discarded.
        if (continuation == null) {
            AlarmBluetoothLogger.w("readCharacteristicContinuation is null, dropping...")
            return
        }
        continuation.resume(publicKeyBytes)
    }

    private suspend fun getCameraEncryptor(): BleCameraEncryptor? = coroutineScope {
        val publicKey = getPublicKey() ?: return@coroutineScope null
        // Clearing after a successful read sends any later callbacks for this characteristic into
        // the dropped branch instead of resuming a finished continuation.
        publicKeyReadContinuation = null
        bleCameraEncryptorProvider.provideBleCameraEncryptor(publicKey)
    }

    // Waits up to 5,000 ms for the handler to resume. On timeout the inner coroutine is cancelled
    // and null is returned.
    private suspend fun getPublicKey(): ByteArray? = withTimeoutOrNull(PUBLIC_KEY_READ_TIMEOUT_DURATION) {
        suspendCancellableCoroutine { continuation ->
            publicKeyReadContinuation = continuation
            bleCentralGattConnection.performGattCharacteristicOperation(
                serviceUUID = BleCameraAuthServiceModel.SERVICE_UUID,
                characteristicUUID = BleCameraAuthServiceModel.RSA_PUBLIC_KEY_UUID,
            ) {
                readCharacteristic()
            }
        }
    }

    companion object {
        private const val PUBLIC_KEY_READ_TIMEOUT_DURATION = 5_000L
    }
}
