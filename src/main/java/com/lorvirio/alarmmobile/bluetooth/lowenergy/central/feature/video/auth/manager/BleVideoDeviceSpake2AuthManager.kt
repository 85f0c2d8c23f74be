/*
 * Runs a SPAKE2+ authentication handshake with a BLE video device over GATT characteristics and
 * ends by emitting an event that carries an encryptor/decryptor built from the agreed key. Callers
 * first read mobilePBKDFParams, then pass the device's reply to setFirmwarePBKDFParam, and only
 * then call performAuthentication. That call writes PAKE_1 and watches PAKE_2; the PAKE_2
 * notification triggers the PAKE_3 write and watches PAKE_FINISHED; that notification derives the
 * shared key from the MAC address. Every crypto-step failure emits AuthenticationFailed through
 * handleSpake2PlusResult. The session IDs, MAC and crypto module are shared mutable state, reset
 * on success or disconnection.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.util.Result
import com.lorvirio.alarmmobile.bluetooth.common.util.json.JsonParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers.hexToByteArray
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers.toPBKDFParamsResponse
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers.toMobileParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers.toPake1Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.mappers.toPake3Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake1Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake2Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.Pake3Response
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.PakeFinishedResponse
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.FirmwareParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.MobileParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt.BleVideoEncryptorDecryptorImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.BleCameraAuthServiceModel
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicDataHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicUtf8Parser
import com.lorvirio.alarmmobile.crypto.SymmetricKeyEncryptorDecryptor
import com.lorvirio.alarmmobile.crypto.pake.Spake2Plus
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusError
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusImpl
import com.lorvirio.alarmmobile.crypto.pake.Spake2PlusResult
import com.lorvirio.alarmmobile.crypto.utils.toByteArrayBigEndian

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * cryptoModule is a var so that cleanUp can replace it with a fresh Spake2PlusImpl, dropping all
 * protocol progress.
 */
class BleVideoDeviceSpake2AuthManager(
    private val bleCentralGattConnection: BleCentralGattConnection,
    private val coroutineScope: CoroutineScope,
    private val jsonParser: JsonParser,
    private var cryptoModule: Spake2Plus = Spake2PlusImpl()
) : BleSpake2AuthenticationManager {

    /**
     * Set from hex by performAuthentication; a null value when PAKE_FINISHED arrives makes the
     * handshake fail.
     */
    private var macAddress: ByteArray? = null
    /**
     * Empty until mobilePBKDFParams is read; together with responderSessionId it is handed to the
     * final encryptor.
     */
    private var initiatorSessionId: ByteArray = byteArrayOf()
    private var responderSessionId: ByteArray = byteArrayOf()

    /**
     * replay = 1 with DROP_OLDEST keeps only the latest event and never suspends emit, so a new
     * collector immediately receives the most recent outcome, which may belong to an earlier
     * attempt.
     */
    private val _authEventsFlow = MutableSharedFlow<AuthenticationEvents>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val authEventsFlow: SharedFlow<AuthenticationEvents> = _authEventsFlow.asSharedFlow()

    /**
     * Routes UTF-8 decoded notification payloads from PAKE_2 and PAKE_FINISHED to the matching
     * step handler; performAuthentication registers it on the connection.
     */
    private val characteristicHandlerMap = mapOf(
        BleCameraAuthServiceModel.PAKE_2_UUID to BleGattCharacteristicHandler(
            BleGattCharacteristicUtf8Parser(),
            BleGattCharacteristicDataHandler(::setPake2Response)
        ),
        BleCameraAuthServiceModel.PAKE_FINISHED_UUID to BleGattCharacteristicHandler(
            BleGattCharacteristicUtf8Parser(),
            BleGattCharacteristicDataHandler(::setPakeFinishedResponse)
        )
    )

    init {
        with(coroutineScope) {
            // Collected in the injected scope for as long as that scope lives, so any
            // disconnection, including one caused by Bluetooth being turned off, wipes handshake
            // state mid-run.
            bleCentralGattConnection
                .gattConnectionEventFlow
                .filter { it in gattDisconnectionEvents }
                .onEach {
                    cleanUp()
                }
                .launchIn(this)
        }
    }

    override fun performAuthentication(
        blePassword: String,
        macAddress: String
    ) {
        // Handlers are registered before anything is written so the device's notifications have a
        // destination.
        bleCentralGattConnection.addCharacteristicHandlers(characteristicHandlerMap)
        // Kept for pakeFinishedReceived, which needs it as input to derive the shared key.
        this.macAddress = macAddress.hexToByteArray()

        when (val pake1Result = getPake1Response(blePassword)) {
            is Result.Success -> {
                sendPake1Response(pake1Result.data)
            }

            is Result.Error -> {
                // No op - the failure event is already emitted by handleSpake2PlusResult
            }
        }
    }

    /**
     * Reading this getter has a side effect: each read builds a new request and overwrites
     * initiatorSessionId. It should be read once, before setFirmwarePBKDFParam.
     */
    override val mobilePBKDFParams: MobileParams get() {
        val pbkdfParamsRequest = cryptoModule.getPBKDFParamsRequest()
        initiatorSessionId = pbkdfParamsRequest.initiatorSessionId.toByteArrayBigEndian()
        return pbkdfParamsRequest.toMobileParams()
    }

    override fun setFirmwarePBKDFParam(firmwareParams: FirmwareParams) {
        val pbkdfParamsResponse = firmwareParams.toPBKDFParamsResponse()
        // Stored big-endian so both session IDs are byte arrays in the same form when passed to
        // BleVideoEncryptorDecryptorImpl.
        responderSessionId = pbkdfParamsResponse.responderSessionId.toByteArrayBigEndian()
        cryptoModule.pbkdfParamsResponseReceived(pbkdfParamsResponse)
    }

    /**
     * Returns the PAKE_1 payload as JSON, or "{}" if serialization yields null; a crypto failure
     * has already emitted AuthenticationFailed before Error(Unit) is returned.
     */
    private fun getPake1Response(blePassword: String): Result<String, Unit> {
        val pake1Result = cryptoModule.getPake1(blePassword).handleSpake2PlusResult()
        return when (pake1Result) {
            is Result.Error -> {
                AlarmBluetoothLogger.w("Error occurred during extracting pake 1 step. Error Code: ${pake1Result.error.errorCode}")
                Result.Error(Unit)
            }

            is Result.Success -> Result.Success(
                pake1Result.data.toPake1Response().convertToJson(Pake1Response::class.java)
            )
        }
    }

    /**
     * Stops PAKE_2 notifications before handling the payload, because the handshake moves on to
     * the next step here.
     */
    private fun setPake2Response(pake2Response: String) {
        unsubscribeToCharacteristicNotifications(BleCameraAuthServiceModel.PAKE_2_UUID)

        // A JSON parse failure is not reported here; the default object's pB and cB go to
        // setPake2, and any resulting failure surfaces through handleSpake2PlusResult.
        val pake2ResponseObject = jsonParser.getModelFromJson(pake2Response, Pake2Response::class.java) ?: Pake2Response()

        val setPake2Result = cryptoModule.setPake2(
            pake2ResponseObject.pB.hexToByteArray(),
            pake2ResponseObject.cB.hexToByteArray()
        ).handleSpake2PlusResult()

        // The Error branch only logs, because handleSpake2PlusResult has already emitted the
        // failure event.
        when(setPake2Result) {
            is Result.Success<*> -> Unit
            is Result.Error<Spake2PlusError> -> {
                AlarmBluetoothLogger.w("Error occurred during setting the pake 2 step: ${setPake2Result.error.errorCode}")
                return
            }
        }

        // Reached only after setPake2 succeeded, so the crypto module has the device's share
        // before PAKE_3 is computed.
        when (val pake3Result = getPake3Response()) {
            is Result.Success -> {
                sendPake3Response(pake3Result.data)
            }

            is Result.Error -> {
                // No op - the failure event is already emitted by handleSpake2PlusResult
            }
        }
    }

    private fun getPake3Response(): Result<String, Unit> {
        val pake3Result = cryptoModule.getPake3().handleSpake2PlusResult()
        return when (pake3Result) {
            is Result.Error -> {
                AlarmBluetoothLogger.w("Error occurred during extracting pake 3 step. Error Code: ${pake3Result.error.errorCode}")
                Result.Error(Unit)
            }

            is Result.Success -> Result.Success(
                pake3Result.data.toPake3Response().convertToJson(Pake3Response::class.java)
            )
        }
    }

    /**
     * Handles the device's final verdict, which arrives as the PAKE_FINISHED notification
     * subscribed to in sendPake3Response.
     */
    private fun setPakeFinishedResponse(pakeFinishedResponse: String) {
        unsubscribeToCharacteristicNotifications(BleCameraAuthServiceModel.PAKE_FINISHED_UUID)

        val pakeFinishedResponseObject = jsonParser.getModelFromJson(pakeFinishedResponse, PakeFinishedResponse::class.java) ?: PakeFinishedResponse()

        // A negative verdict is not a Spake2PlusResult, so the failure is emitted explicitly
        // instead of through handleSpake2PlusResult.
        if (!pakeFinishedResponseObject.isSuccessful) {
            AlarmBluetoothLogger.w("Received unsuccessful pake finished response from the ble video device")
            emitAuthFailureResult()
            return
        }

        // macAddress is null if cleanUp ran after a disconnection or if performAuthentication was
        // never called.
        macAddress?.let { macAddress ->
            val sharedSymmetricKeyResult = cryptoModule.pakeFinishedReceived(macAddress).handleSpake2PlusResult()
            when (sharedSymmetricKeyResult) {
                is Result.Success<*> -> {
                    // The cast is needed because the success branch matches a star-projected
                    // Result, which loses the data type.
                    val sharedSymmetricKey = sharedSymmetricKeyResult.data as SymmetricKeyEncryptorDecryptor
                    val bleVideoEncryptorDecryptor = BleVideoEncryptorDecryptorImpl(
                        initiatorSessionId,
                        responderSessionId,
                        sharedSymmetricKey
                    )
                    // Safe to run before emitting: cleanUp assigns new empty arrays instead of
                    // clearing the old ones, so the session-ID arrays already captured by the
                    // encryptor keep their bytes.
                    cleanUp()
                    AlarmBluetoothLogger.d("Authentication succeeded")
                    // Emitted from a coroutine, so collectors see success asynchronously, after
                    // this handler returns.
                    coroutineScope.launch { _authEventsFlow.emit(AuthenticationEvents.AuthenticationSucceeded(bleVideoEncryptorDecryptor)) }
                }

                is Result.Error<Spake2PlusError> -> {
                    // The failure event was already emitted by handleSpake2PlusResult, so this
                    // branch only logs.
                    AlarmBluetoothLogger.w("Error occurred during setting pake finished response. Error Code: ${sharedSymmetricKeyResult.error.errorCode}")
                    return
                }
            }
        } ?: run {
            AlarmBluetoothLogger.w("Optional data was not provided to generate the shared symmetric key")
            emitAuthFailureResult()
        }
    }

    /**
     * Subscribing to PAKE_2 is requested before PAKE_1 is written, so the device's reply arrives
     * on a characteristic that is already being watched.
     */
    private fun sendPake1Response(response: String) {
        bleCentralGattConnection.performGattCharacteristicOperation(
            BleCameraAuthServiceModel.SERVICE_UUID,
            BleCameraAuthServiceModel.PAKE_2_UUID
        ) {
            subscribeToCharacteristicNotifications()
        }

        bleCentralGattConnection.performGattCharacteristicOperation(
            BleCameraAuthServiceModel.SERVICE_UUID,
            BleCameraAuthServiceModel.PAKE_1_UUID
        ) {
            writeCharacteristic(response.toByteArray())
        }
    }

    /**
     * Same pattern as sendPake1Response: watch PAKE_FINISHED first, then write PAKE_3.
     */
    private fun sendPake3Response(response: String) {
        bleCentralGattConnection.performGattCharacteristicOperation(
            BleCameraAuthServiceModel.SERVICE_UUID,
            BleCameraAuthServiceModel.PAKE_FINISHED_UUID
        ) {
            subscribeToCharacteristicNotifications()
        }

        bleCentralGattConnection.performGattCharacteristicOperation(
            BleCameraAuthServiceModel.SERVICE_UUID,
            BleCameraAuthServiceModel.PAKE_3_UUID
        ) {
            writeCharacteristic(response.toByteArray())
        }
    }

    /**
     * Launched in a coroutine so it can be called from the non-suspending notification handlers.
     */
    private fun emitAuthFailureResult() {
        coroutineScope.launch { _authEventsFlow.emit(AuthenticationEvents.AuthenticationFailed) }
    }

    /**
     * Turns a crypto result into a Result and, as a side effect, emits AuthenticationFailed on
     * Failure; every step's Error branch relies on this instead of emitting again.
     */
    private fun <T> Spake2PlusResult<T>.handleSpake2PlusResult(): Result<T, Spake2PlusError> {
        return when (this) {
            is Spake2PlusResult.Failure -> {
                emitAuthFailureResult()
                Result.Error(error)
            }

            is Spake2PlusResult.Success -> Result.Success(data)
        }
    }

    /**
     * Sends the unsubscribe request for the given characteristic on the camera auth service.
     */
    private fun unsubscribeToCharacteristicNotifications(characteristicUUID: UUID) {
        bleCentralGattConnection.performGattCharacteristicOperation(
            BleCameraAuthServiceModel.SERVICE_UUID,
            characteristicUUID
        ) {
            unsubscribeToCharacteristicNotifications()
        }
    }

    /**
     * If the parser returns null, the string "{}" is written to the device instead.
     */
    private fun <T> T.convertToJson(clazz: Class<T>): String = jsonParser.toJson(this, clazz) ?: EMPTY_JSON_DATA

    /**
     * After this runs, the PBKDF exchange must be repeated before performAuthentication, because
     * the new crypto module and empty session IDs hold no earlier negotiation.
     */
    private fun cleanUp() {
        initiatorSessionId = byteArrayOf()
        responderSessionId = byteArrayOf()
        macAddress = null
        cryptoModule = Spake2PlusImpl()
    }

    companion object {
        /**
         * The two connection events that trigger cleanUp in the init block.
         */
        private val gattDisconnectionEvents = listOf(
            BleGattConnectionEvent.BleGattDisconnected,
            BleGattConnectionEvent.BleGattDisconnectFromBluetoothDisabled
        )
        private const val EMPTY_JSON_DATA = "{}"
    }
}
