/*
 * Runs the phone side of a BLE session with a camera: it scans for advertising cameras, connects
 * to one over GATT, exchanges version and parameter data, optionally authenticates and encrypts,
 * then asks the camera to scan for Wi-Fi networks and to join one. Control starts from the scan,
 * GATT-connection and auth event flows collected in init, and from characteristic reads and
 * notifications routed through characteristicHandlerMap to the handle methods, each of which
 * issues the next GATT operation. Results go out twice, to registered listeners and to the shared
 * and state flows. The steps must run in order: connectToCameraGatt, services discovered, firmware
 * params, then an optional token read and onBlePasswordReceived, and the Wi-Fi writes need
 * versioningHelper, which is set only after firmware params arrive. Most failure paths end in
 * closeGattConnection or cleanUp, which reset the session fields and cancel the three timeout
 * jobs.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Context

import androidx.annotation.VisibleForTesting

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProvider
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProviderImpl
import com.lorvirio.alarmmobile.bluetooth.common.util.Result
import com.lorvirio.alarmmobile.bluetooth.common.util.json.JsonParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager.AuthenticationEvents
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager.BleSpake2AuthenticationManager
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectStatus
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiProvisioningScanStatus
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleVideoDeviceToken
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.FirmwareParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.MobileParams
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.parser.BleCameraWifiConnectResultParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.parser.BleCameraWifiConnectStatusParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.parser.BleCameraWifiProvisioningStatusParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt.BleVideoEncryptorDecryptor
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.encryption.gatt.EncryptionDecryptionEvents
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.BleCameraAuthServiceModel
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.BleCameraWifiConnectServiceModel
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.BleCameraWifiScanningServiceModel
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.BleCameraVersioningHelper
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.BleCameraVersioningUtils
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.BleDeviceFaultyFirmwareConstraints
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.getBleDeviceFaultyFirmwareConstraints
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicDataHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicDecryptorParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicUint8Parser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicUtf8Parser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManager
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerFlowProvider
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerListeners
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerStateHolder
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleScanEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.ScanConfig

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * One instance per process comes from getInstance. Members of BleCentralManagerStateHolder and
 * BleCentralManagerFlowProvider that are not overridden here are forwarded to bleCentralManager by
 * Kotlin delegation, so those calls and flows are the manager's own, while this class adds the
 * camera session state below.
 */
internal class BleCameraWifiProvisionerImpl private constructor(
    private val coroutineScope: CoroutineScope,
    private val bleCentralManager: BleCentralManager,
    private val bluetoothAdapter: BluetoothAdapter,
    private val dependencyProvider: BleCameraWifiProvisionerDependencyProvider
) : BleCameraWifiProvisioner,
    BleCentralManagerStateHolder by bleCentralManager,
    BleCentralManagerFlowProvider by bleCentralManager {
    /*
        -------------
        Configuration
        -------------
     */

    private val jsonHelper: JsonParser by lazy {
        dependencyProvider.provideJsonHelper()
    }

    /**
     * Both lazies are forced during construction, because init reads authManager.authEventsFlow;
     * authManager is built from bleCentralManager and jsonHelper, so jsonHelper is created first.
     */
    private val authManager: BleSpake2AuthenticationManager by lazy {
        dependencyProvider.provideAuthManager(bleCentralManager, jsonHelper)
    }

    /*
        ----------------
        State management
        ----------------
     */

    override val wifiProvisionEventFlow: MutableSharedFlow<BleCameraWifiProvisionEvent> = MutableSharedFlow()

    /**
     * A StateFlow skips a value equal to its current one, so repeated NotConnected updates from
     * cleanUp still call the listeners but give collectors no new emission.
     */
    override val cameraConnectionStateFlow = MutableStateFlow<BleCameraConnectionStateEvent>(BleCameraConnectionStateEvent.NotConnected)

    /**
     * Created with no replay and no buffer, so emit suspends until current collectors take the
     * token, and a collector that subscribes later never sees it.
     */
    override val cameraBleTokenFlow = MutableSharedFlow<String>()

    /**
     * Written only by updateCameraConnectionState in this class, always before the listeners and
     * the StateFlow are told.
     */
    override var cameraConnectionState: BleCameraConnectionStateEvent = BleCameraConnectionStateEvent.NotConnected

    /**
     * Keyed by characteristic UUID and passed whole to bleCentralManager.addCharacteristicHandlers
     * after each change. cleanUp never clears it, so handlers from an earlier session stay until a
     * later put replaces the same UUID.
     */
    private val characteristicHandlerMap: MutableMap<UUID, BleGattCharacteristicHandler<*>> = mutableMapOf()

    /**
     * Started in connectToCameraGatt and cancelled only when the state becomes Connected or in
     * cleanUp, so discovery, parameter exchange, token read and password authentication all have
     * to finish within BLE_DEVICE_CONNECTION_TIMEOUT.
     */
    private var bleDeviceConnectionTimeoutJob: Job? = null

    /**
     * Guards one camera Wi-Fi scan: cancelled when the scan status reports FINISHED or in cleanUp,
     * otherwise it unsubscribes from the scan status and reports a scan timeout.
     */
    private var scanStatusTimeoutJob: Job? = null

    /**
     * Guards one Wi-Fi connect request: cancelled when the connect status reports FINISHED or in
     * cleanUp, otherwise it unsubscribes from the connect status and reports a connect timeout.
     */
    private var connectStatusTimeoutJob: Job? = null

    /**
     * This holds all scan chunks of one Wi-Fi network scan. handleScanResultsFinished and cleanUp
     * empty it.
     */
    private var bufferedScanResults: StringBuilder = StringBuilder(INITIAL_SCAN_RESULTS)

    /**
     * Set only on AuthenticationSucceeded and nulled in cleanUp; while it is null,
     * encryptValueAndWrite closes the connection instead of writing.
     */
    private var bleGattCrypto: BleVideoEncryptorDecryptor? = null

    /**
     * Collects the encryptor's events into handleBleGattCryptoEvents; cancelled in cleanUp so a
     * finished session's encryptor can no longer close a later connection.
     */
    private var bleGattCryptoEventsCollectionJob: Job? = null

    /**
     * Set from the camera name when a connection starts and nulled after the first firmware params
     * are handled. While it is set, exchangeDeviceParams only reads firmware params and does not
     * write mobile params.
     */
    private var faultyFirmwareConstraints: BleDeviceFaultyFirmwareConstraints? = null

    /**
     * Called synchronously by onEvent in registration order; each listener is also wrapped and
     * registered with bleCentralManager.
     */
    @VisibleForTesting
    internal val listeners = mutableListOf<BleCameraWifiProvisionerListener>()

    /**
     * Built from the firmware's gatt version in the non-faulty pass of handleFirmwareParams. The
     * Wi-Fi connect, the encrypted write path, auth setup and the password path all check it first
     * and close the connection when it is null.
     */
    private var versioningHelper: BleCameraVersioningHelper? = null

    /**
     * The scan result passed to connectToCameraGatt; its cameraName drives the faulty firmware
     * lookup and its cameraMac goes to the auth manager.
     */
    private var connectedBleDevice: CameraScanResult? = null

    /**
     * Maps each advertised camera to its BLE address string. Only results with a name, a valid
     * manufacturer payload and an address are kept, and connectToCameraGatt needs a key equal to
     * one from the current scan.
     */
    private val accumulatedCameraScanMap: MutableMap<CameraScanResult, String> = hashMapOf()

    /**
     * Read by the filter on every GATT event, so a change affects later events; each of the four
     * listed events has its own branch in handleGattConnectionEvent.
     */
    @VisibleForTesting
    internal var relevantGattConnectionEvents = listOf(
        BleGattConnectionEvent.Connecting,
        BleGattConnectionEvent.BleGattServicesDiscovered,
        BleGattConnectionEvent.BleGattDisconnected,
        BleGattConnectionEvent.BleGattDisconnectFromBluetoothDisabled
    )


    /*
        ------------------------
        Bluetooth state Handling
        ------------------------
     */

    init {
        // The init block sits after all property declarations because Kotlin runs initializers in
        // text order and these collectors use them; scan events run on the scope's own dispatcher.
        bleCentralManager.scanEventFlow
            .onEach(::handleScanEvent)
            .launchIn(coroutineScope)

        // GATT events are collected on the dispatcher from provideMainImmediateDispatcher rather
        // than the scope's default one.
        coroutineScope.launch(dependencyProvider.provideMainImmediateDispatcher()) {

            bleCentralManager.gattConnectionEventFlow
                .filter { it in relevantGattConnectionEvents }
                .collect { handleGattConnectionEvent(it) }
        }
        // Collecting here forces the lazy authManager and jsonHelper at construction time.
        authManager.authEventsFlow.onEach(::handleAuthEvents).launchIn(coroutineScope)
    }

    /**
     * listeners is a list, so the same listener registered twice gets two entries and is called
     * twice for each event.
     */
    override fun registerListener(listener: BleCameraWifiProvisionerListener) {
        listeners.add(listener)
        // unregisterListener builds a new BleCentralManagerListeners wrapper, so removal depends
        // on that wrapper's equality matching this one.
        bleCentralManager.registerListener(BleCentralManagerListeners(listener))
    }

    /**
     * MutableList.remove drops only the first matching entry, so a listener registered twice stays
     * once in listeners.
     */
    override fun unregisterListener(listener: BleCameraWifiProvisionerListener) {
        listeners.remove(listener)
        bleCentralManager.unregisterListener(BleCentralManagerListeners(listener))
    }

    /*
        ---------------
        Scanning (Role)
        ---------------
     */

    override fun findCameraListOverBle(cameraAccumulatedScanConfig: CameraAccumulatedScanConfig) {
        startScan(cameraAccumulatedScanConfig)
    }

    /**
     * Forwards directly to the manager; the accumulated camera map keeps its entries until the
     * next scan event that is not a device list.
     */
    override fun stopBleScan() = bleCentralManager.stopScan()

    /**
     * Any scan event other than DeviceListFound empties the camera map, so a later
     * connectToCameraGatt with an old result logs a warning and only cleans up.
     */
    private fun handleScanEvent(bleScanEvent: BleScanEvent) {
        when (bleScanEvent) {
            is BleScanEvent.DeviceListFound -> {
                // New entries are added on top of earlier ones from the same scan, so each
                // DeviceListFound reports the whole accumulated set, not just the new batch.
                bleScanEvent.resultList.forEach(::insertMapEntryForScanResult)
                coroutineScope.launch {
                    // The key copy is taken when the launched coroutine runs, and sorted() orders
                    // it by CameraScanResult's own comparison. Listeners are called before the
                    // flow emit, which suspends until flow collectors receive the list.
                    val results = accumulatedCameraScanMap.keys.toList().sorted()
                    onEvent(listeners) { cameraScanResultsFromBleScan(results) }
                    wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.CameraScanResultsFromBleScan(results))
                }
            }
            else -> accumulatedCameraScanMap.clear()
        }
    }

    /**
     * A result missing the device name, a valid manufacturer payload or an address is dropped
     * without a log; a newer result with an equal key replaces the stored address.
     */
    private fun insertMapEntryForScanResult(scanResult: ScanResult) {
        val cameraWifiMacAddress = getCameraWifiMacFromManufacturingData(scanResult)
        val cameraWifiDisplayName = getCameraNameFromScanResult(scanResult)
        val cameraBleMacAddress = scanResult.device.address
        if (cameraWifiDisplayName != null && cameraBleMacAddress != null && cameraWifiMacAddress != null) {
            accumulatedCameraScanMap[CameraScanResult(
                cameraWifiDisplayName, cameraWifiMacAddress, scanResult.rssi
            )] = cameraBleMacAddress
        }
    }

    private fun getCameraWifiMacFromManufacturingData(scanResult: ScanResult): String? {
        // The manufacturer data is looked up under BleCentralManagerImpl.ALARM_MANUFACTURER_ID; a
        // missing scan record or missing data gives null, and so does a payload that fails
        // validation.
        val manufacturingData = scanResult.scanRecord?.getManufacturerSpecificData(BleCentralManagerImpl.ALARM_MANUFACTURER_ID)
        return if (manufacturingData != null && isValidManufacturingPayload(manufacturingData)) {
            convertBytesToString(extractMacBytesFromManufacturingData(manufacturingData))
        } else {
            null
        }
    }

    /**
     * The size is checked before bytes 0 and 1 are read, and && stops at the first false test, so
     * an array of the wrong size is rejected before any index is touched.
     */
    private fun isValidManufacturingPayload(manufacturingData: ByteArray): Boolean {
        return manufacturingData.size == CameraAccumulatedScanConfig.CAMERA_PAYLOAD_SIZE &&
            manufacturingData[0] == CameraAccumulatedScanConfig.ADC_BLE_TYPE && manufacturingData[1] == CameraAccumulatedScanConfig.ADC_VERSION
    }

    /**
     * Skips the first ScanConfig.ADC_PREFIX_PAYLOAD_SIZE bytes and keeps the rest as the MAC; an
     * until range excludes its end, so the last index taken is size minus one and the final byte
     * is included.
     */
    private fun extractMacBytesFromManufacturingData(manufacturingData: ByteArray): ByteArray {
        return manufacturingData.sliceArray(ScanConfig.ADC_PREFIX_PAYLOAD_SIZE until manufacturingData.size)
    }

    /**
     * Each byte becomes two uppercase hex digits with no separator. Formatter treats a negative
     * byte as unsigned, so the bytes 0x0A and -1 give 0AFF.
     */
    private fun convertBytesToString(bytes: ByteArray): String {
        val stringBuilder = StringBuilder()
        bytes.forEach { byte ->
            stringBuilder.append(String.format("%02X", byte))
        }
        return stringBuilder.toString()
    }

    /**
     * For an advertised name Cam1 this returns ADC-Cam1; with no scan record or no name it returns
     * null, and insertMapEntryForScanResult then skips the camera.
     */
    private fun getCameraNameFromScanResult(scanResult: ScanResult): String? {
        val deviceName = scanResult.scanRecord?.deviceName
        if (null != deviceName) {
            return "${ADC_CAMERA_NAME_PREFIX}${deviceName}"
        }
        return null
    }

    private fun startScan(cameraAccumulatedScanConfig: CameraAccumulatedScanConfig) {
        // Clearing here, and on any scan event that is not a device list, ties the map to one
        // scan, so only cameras found by this scan can be picked in connectToCameraGatt.
        accumulatedCameraScanMap.clear()
        bleCentralManager.startScan(
            cameraAccumulatedScanConfig.scanFilters,
            cameraAccumulatedScanConfig.scanSettings,
            cameraAccumulatedScanConfig.matchDeviceCriteria
        )
    }

    /*
        -----------------------------
        Gatt Connection Event Handler
        -----------------------------
     */

    @VisibleForTesting
    internal fun handleGattConnectionEvent(bleGattConnectionEvent: BleGattConnectionEvent) {
        // Services discovered starts the version exchange; the firmware params handler is
        // registered before exchangeDeviceParams, so the read it requests already has a parser.
        when (bleGattConnectionEvent) {
            BleGattConnectionEvent.BleGattServicesDiscovered -> {
                AlarmBluetoothLogger.d("Adding characteristic handlers")
                addFirmwareParamsCharacteristicHandler()
                exchangeDeviceParams()
            }
            BleGattConnectionEvent.Connecting -> {
                // Connecting only changes state; the connection timer was already started by
                // connectToCameraGatt.
                updateCameraConnectionState(BleCameraConnectionStateEvent.ConnectingToCamera)
            }
            BleGattConnectionEvent.BleGattDisconnectFromBluetoothDisabled,
            BleGattConnectionEvent.BleGattDisconnected -> {
                // Both kinds of disconnect only reset local state through cleanUp; the manager's
                // GATT close is not called again from here.
                cleanUp()
            }
            else -> {
                //Do nothing
            }
        }
    }

    /**
     * Order matters: the connection timer is cancelled before listeners hear Connected, the field
     * is set before the listeners run, and the StateFlow is updated last.
     */
    private fun updateCameraConnectionState(bleCameraConnectionStateEvent: BleCameraConnectionStateEvent) {
        if (bleCameraConnectionStateEvent == BleCameraConnectionStateEvent.Connected) {
            cancelBleDeviceConnectionTimer()
        }
        cameraConnectionState = bleCameraConnectionStateEvent
        triggerConnectionListenerCallback(cameraConnectionState)
        cameraConnectionStateFlow.value = bleCameraConnectionStateEvent
    }

    private fun triggerConnectionListenerCallback(bleCameraConnectionStateEvent: BleCameraConnectionStateEvent) {
        // Maps each of the four states to one listener callback; listeners run synchronously on
        // the thread that changed the state.
        when(bleCameraConnectionStateEvent){
            BleCameraConnectionStateEvent.Connected -> onEvent(listeners){onConnectedToCamera()}
            BleCameraConnectionStateEvent.ConnectingToCamera -> onEvent(listeners){onConnectingToCamera()}
            BleCameraConnectionStateEvent.NotConnected -> onEvent(listeners){onDisconnectedFromCamera()}
            BleCameraConnectionStateEvent.AuthenticatingDevice -> onEvent(listeners){onAuthenticatingVideoDevice()}
        }
    }

    /*
        ---------------------
        Connect to the GATT (Central Role)
        ---------------------
     */

    override fun connectToCameraGatt(cameraScanResult: CameraScanResult) {
        // The lookup needs a key equal to one collected during the current scan; any other value
        // gives null.
        val bleMacAddress = accumulatedCameraScanMap[cameraScanResult]
        if (bleMacAddress == null) {
            AlarmBluetoothLogger.w("Camera does not exist in the accumulatedCameraScanMap, please use a valid MAC")
            // An unknown scan result only resets local state and the connection timer is not
            // started.
            cleanUp()
        } else {
            // connectedBleDevice must be set before handleFaultyFirmwareConstraints, which reads
            // it to pick the constraints for this camera name.
            connectedBleDevice = cameraScanResult
            handleFaultyFirmwareConstraints()
            val device = bluetoothAdapter.getRemoteDevice(bleMacAddress)
            bleCentralManager.connectToGatt(device, false)
            // The timer starts after the connect request and closes the connection if Connected is
            // not reached within 30000 ms.
            startBleDeviceConnectionTimer()
        }
    }

    private fun handleFaultyFirmwareConstraints() {
        // Resets the module version to its default first, so a fallback version chosen for an
        // earlier camera never carries over to this one.
        defaultToStandardModuleVersion()
        connectedBleDevice
            ?.let {
                // The constraints come from the camera name alone, before any firmware data is
                // read.
                faultyFirmwareConstraints = getBleDeviceFaultyFirmwareConstraints(it.cameraName)
            } ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    /**
     * Clears the constraints and resets BleCameraVersioningUtils to its default module version,
     * which initVersioningHelper later reads through MODULE_VERSION.
     */
    private fun defaultToStandardModuleVersion(){
        faultyFirmwareConstraints = null
        BleCameraVersioningUtils.setDefaultModuleVersion()
    }

    /*
        -------------------------
        Provision Wi-Fi (Central Role)
        -------------------------
     */

    override fun connectCameraToWifi(
        wifiPayload: VideoDeviceWifiPayload, timeoutDuration: Long
    ) {
        // Needs a finished version exchange; without versioningHelper the connection is closed.
        // The payload generator gets the helper and the manager, and ConnectCameraToWifiAction
        // runs in its own coroutine, so this call returns at once.
        versioningHelper?.let {
            val videoDeviceWifiPayloadGenerator = dependencyProvider.provideWifiPayloadGenerator(
                it, bleCentralManager
            )
            coroutineScope.launch {
                ConnectCameraToWifiAction(videoDeviceWifiPayloadGenerator, wifiPayload, this@BleCameraWifiProvisionerImpl, timeoutDuration)()
            }
        } ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    /**
     * Subscribes to the connect status, writes the payload, then arms the connect timeout; the
     * subscription is requested before the write so that a FINISHED notification caused by the
     * write can reach handleWifiConnectStatusChanged.
     */
    internal fun connectCameraToWifi(payload: String, timeoutDuration: Long) {
        bleCentralManager.performGattCharacteristicOperation(
            BleCameraWifiConnectServiceModel.SERVICE_UUID,
            BleCameraWifiConnectServiceModel.CONNECT_STATUS_UUID
        ) { subscribeToCharacteristicNotifications() }

        // toByteArray uses UTF-8 by default in Kotlin; the bytes are encrypted first when the
        // versioning helper reports auth support.
        handleEncryptionAndWriteToGatt(
            BleCameraWifiConnectServiceModel.SERVICE_UUID,
            BleCameraWifiConnectServiceModel.CONNECT_PAYLOAD_UUID,
            payload.toByteArray()
        )

        // timeoutDuration is in milliseconds because it goes straight to delay.
        startConnectToWifiStatusTimer(timeoutDuration)
    }

    private fun startBleDeviceConnectionTimer() {
        AlarmBluetoothLogger.d("Starting ble device connection timer")
        // Any earlier timer is cancelled first, so repeated connects leave at most one timer job
        // running.
        cancelBleDeviceConnectionTimer()
        bleDeviceConnectionTimeoutJob = coroutineScope.launch {
            delay(BLE_DEVICE_CONNECTION_TIMEOUT)
            // Runs only if the job was not cancelled during the delay; closeGattConnection then
            // also runs cleanUp.
            bleDeviceConnectionTimeoutReached()
        }
    }

    private fun bleDeviceConnectionTimeoutReached() {
        AlarmBluetoothLogger.d("Ble device connection timeout reached, terminating connection")
        closeGattConnection()
    }

    private fun cancelBleDeviceConnectionTimer() {
        AlarmBluetoothLogger.d("Canceling ble device connection timer")
        bleDeviceConnectionTimeoutJob?.cancel()
        bleDeviceConnectionTimeoutJob = null
    }


    /*
        ----------------------------------
        Scan for Wi-Fi Networks (Central Role)
        ----------------------------------
     */

    override fun startScanningWifiNetworksFromCamera(timeoutDuration: Long) {
        // Same order as the connect flow: subscribe to the scan status, write START_SCAN_VALUE
        // through handleEncryptionAndWriteToGatt, then arm the timeout.
        bleCentralManager.performGattCharacteristicOperation(
            BleCameraWifiScanningServiceModel.SERVICE_UUID,
            BleCameraWifiScanningServiceModel.SCAN_STATUS_UUID
        ) { subscribeToCharacteristicNotifications() }

        handleEncryptionAndWriteToGatt(
            BleCameraWifiScanningServiceModel.SERVICE_UUID,
            BleCameraWifiScanningServiceModel.SCAN_UUID,
            BleCameraWifiScanningServiceModel.START_SCAN_VALUE
        )
        startScanWifiNetworksTimer(timeoutDuration)
    }


    /**
     * timeoutDuration is in milliseconds; SCAN_FOR_WIFI_TIMEOUT_DURATION gives a 30000 ms value in
     * that unit.
     */
    private fun startScanWifiNetworksTimer(timeoutDuration: Long) {
        AlarmBluetoothLogger.d("Starting scan wifi networks timer")
        cancelScanWifiNetworksTimer()
        scanStatusTimeoutJob = coroutineScope.launch {
            delay(timeoutDuration)
            scanWifiNetworksTimeoutReached()
        }
    }

    @VisibleForTesting
    internal suspend fun scanWifiNetworksTimeoutReached() {
        AlarmBluetoothLogger.d("Scan wifi networks timeout reached, unsubscribing from the status characteristic")
        // On timeout the scan status notifications are unsubscribed before the timeout is
        // reported, so no further status updates are requested for this scan.
        bleCentralManager.performGattCharacteristicOperation(
            BleCameraWifiScanningServiceModel.SERVICE_UUID,
            BleCameraWifiScanningServiceModel.SCAN_STATUS_UUID
        ) { unsubscribeToCharacteristicNotifications() }
        emitScanNetworkTimeoutEvent()
    }

    /**
     * The flow emit comes first and suspends until current collectors receive it; the listeners
     * are called after that.
     */
    private suspend fun emitScanNetworkTimeoutEvent() {
        wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.ScanWifiNetworkTimeout)
        onEvent(listeners) { onCameraScanWifiNetworksTimeout() }
    }

    private fun cancelScanWifiNetworksTimer() {
        AlarmBluetoothLogger.d("Canceling scan wifi networks timer")
        scanStatusTimeoutJob?.cancel()
        scanStatusTimeoutJob = null
    }

    /**
     * Any earlier connect timer is cancelled first, so only the latest request's timeout is
     * pending.
     */
    private fun startConnectToWifiStatusTimer(timeoutDuration: Long) {
        AlarmBluetoothLogger.d("Starting connect to wifi network timer")
        cancelConnectToWifiNetworkTimer()
        connectStatusTimeoutJob = coroutineScope.launch {
            delay(timeoutDuration)
            connectToWifiStatusTimeoutReached()
        }
    }

    @VisibleForTesting
    internal suspend fun connectToWifiStatusTimeoutReached() {
        AlarmBluetoothLogger.d("Connect to wifi network timeout reached, unsubscribing from the status characteristic")
        // On timeout the connect status notifications are unsubscribed before the timeout is
        // reported to the flow and the listeners.
        bleCentralManager.performGattCharacteristicOperation(
            BleCameraWifiConnectServiceModel.SERVICE_UUID,
            BleCameraWifiConnectServiceModel.CONNECT_STATUS_UUID
        ) { unsubscribeToCharacteristicNotifications() }
        emitConnectToWifiNetworkTimeoutEvents()
    }

    /**
     * Same order as the scan timeout: flow emit first, then the listeners.
     */
    private suspend fun emitConnectToWifiNetworkTimeoutEvents() {
        wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.ConnectToWifiNetworkTimeout)
        onEvent(listeners) { onConnectToWifiNetworkTimeout() }
    }

    private fun cancelConnectToWifiNetworkTimer() {
        AlarmBluetoothLogger.d("Canceling connect to wifi network timer")
        connectStatusTimeoutJob?.cancel()
        connectStatusTimeoutJob = null
    }


    /*
        ----------------------------------
        Listeners
        ----------------------------------
     */

    private fun handleWifiConnectStatusChanged(connectStatus: BleCameraWifiConnectStatus) {
        AlarmBluetoothLogger.d("Got wifi connect status characteristic update, newValue: $connectStatus")
        // Only FINISHED acts; any other status is just logged, and the connect timer keeps
        // running.
        if (connectStatus == BleCameraWifiConnectStatus.FINISHED) {
            cancelConnectToWifiNetworkTimer()

            // Unsubscribe, then read CONNECT_RESULT_UUID; the value read comes back through that
            // UUID's handler into handleWifiConnectResult.
            with(bleCentralManager) {
                performGattCharacteristicOperation(
                    BleCameraWifiConnectServiceModel.SERVICE_UUID,
                    BleCameraWifiConnectServiceModel.CONNECT_STATUS_UUID
                ) { unsubscribeToCharacteristicNotifications() }

                performGattCharacteristicOperation(
                    BleCameraWifiConnectServiceModel.SERVICE_UUID,
                    BleCameraWifiConnectServiceModel.CONNECT_RESULT_UUID
                ) { readCharacteristic() }
            }
        }
    }

    private fun handleWifiConnectResult(connectResult: BleCameraWifiConnectResult) {
        AlarmBluetoothLogger.d("Got wifi connect result characteristic read, result: $connectResult")
        // The result goes to WifiConnectResultAction in a new coroutine, together with this
        // provisioner.
        coroutineScope.launch {
            WifiConnectResultAction(connectResult, this@BleCameraWifiProvisionerImpl)()
        }
    }

    private fun handleScanStatusChanged(scanStatus: BleCameraWifiProvisioningScanStatus) {
        AlarmBluetoothLogger.d("Got scan status characteristic update, status: $scanStatus")
        // Only FINISHED starts reading results: the timer is cancelled, notifications stop, and
        // the chunk count read starts the loop in handleScanChunkCount.
        if (scanStatus == BleCameraWifiProvisioningScanStatus.FINISHED) {
            cancelScanWifiNetworksTimer()

            with(bleCentralManager) {
                performGattCharacteristicOperation(
                    BleCameraWifiScanningServiceModel.SERVICE_UUID,
                    BleCameraWifiScanningServiceModel.SCAN_STATUS_UUID
                ) { unsubscribeToCharacteristicNotifications() }

                performGattCharacteristicOperation(
                    BleCameraWifiScanningServiceModel.SERVICE_UUID,
                    BleCameraWifiScanningServiceModel.SCAN_CHUNK_COUNT
                ) { readCharacteristic() }
            }
        }
    }

    /**
     * Each chunk is appended and the chunk count is read again, so together with
     * handleScanChunkCount this loops until a count of 0. If the camera reports 2, then 1, then 0,
     * chunks A and B are read and AB is delivered.
     */
    private fun handleScanResult(scanResult: String) {
        AlarmBluetoothLogger.d("Got scan results from camera, buffering result...")
        bufferedScanResults.append(scanResult)
        bleCentralManager.performGattCharacteristicOperation(
            BleCameraWifiScanningServiceModel.SERVICE_UUID,
            BleCameraWifiScanningServiceModel.SCAN_CHUNK_COUNT
        ) { readCharacteristic() }
    }

    private fun handleScanChunkCount(scanChunkCount: Int) {
        AlarmBluetoothLogger.d("Got scan chunk count $scanChunkCount")

        // A count of 0 ends the loop; any other value reads one more chunk from SCAN_RESULT_UUID.
        if (scanChunkCount == 0) {
            handleScanResultsFinished()
        } else {
            bleCentralManager.performGattCharacteristicOperation(
                BleCameraWifiScanningServiceModel.SERVICE_UUID,
                BleCameraWifiScanningServiceModel.SCAN_RESULT_UUID
            ) { readCharacteristic() }
        }
    }

    private fun handleScanResultsFinished() {
        coroutineScope.launch {
            // Listeners and the flow get the same joined string; the buffer is cleared only after
            // the emit returns, leaving it empty for the next scan.
            onEvent(listeners) { onCameraScanWifiNetworksResultReceived(bufferedScanResults.toString()) }
            wifiProvisionEventFlow.emit(BleCameraWifiProvisionEvent.CameraWifiNetworkScanResultReceived(bufferedScanResults.toString()))
            bufferedScanResults.clear()
        }
    }

    /*
    ----------------------
    Version Exchange & Auth Flow
    ----------------------
    */


    private fun exchangeDeviceParams() {
        // The first pass with faulty constraints skips writing mobile params and only reads
        // firmware params. handleFirmwareParams then nulls the constraints and calls this again,
        // so the second pass writes mobile params and reads the firmware params once more.
        if (faultyFirmwareConstraints != null) {
            readFirmwareParams()
        } else {
            // A null JSON result closes the connection through withValidResponse; otherwise the
            // mobile params write is requested before the firmware params read.
            jsonHelper.toJson(authManager.mobilePBKDFParams, MobileParams::class.java).withValidResponse {
                writeGattCharacteristic(
                    BleCameraAuthServiceModel.SERVICE_UUID,
                    BleCameraAuthServiceModel.MOBILE_PARAMS_UUID,
                    it.toByteArray()
                )
                readFirmwareParams()
            }
        }
    }

    private fun readFirmwareParams() {
        // The value read is routed by the handler from addFirmwareParamsCharacteristicHandler into
        // handleFirmwareParams.
        with(bleCentralManager) {
            performGattCharacteristicOperation(
                BleCameraAuthServiceModel.SERVICE_UUID,
                BleCameraAuthServiceModel.FIRMWARE_PARAMS_UUID
            ) { readCharacteristic() }
        }
    }

    private fun handleFirmwareParams(params: String) {
        // JSON that cannot be parsed closes the connection. With faulty constraints, the module
        // version may be changed from the firmware's gattVersion before a second exchange;
        // otherwise the versioning helper is built and auth is started or skipped.
        jsonHelper.getModelFromJson(params, FirmwareParams::class.java)?.let { firmwareParams ->
            if (faultyFirmwareConstraints != null) {
                // The constraint fields are read here, before faultyFirmwareConstraints is set to
                // null on the next step.
                BleCameraVersioningUtils.updateModuleVersionIfRequired(
                    firmwareParams.gattVersion,
                    faultyFirmwareConstraints?.faultyFirmwareVersion,
                    faultyFirmwareConstraints?.fallbackModuleVersion
                )
                faultyFirmwareConstraints = null
                // The recursion ends because the constraints are now null, so the next firmware
                // params take the else branch.
                exchangeDeviceParams()
            } else {
                initVersioningHelper(firmwareParams.gattVersion)
                initAuthIfRequired(firmwareParams)
            }
        } ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    private fun initVersioningHelper(firmwareVersion: String) {
        // Reads MODULE_VERSION as it stands after any fallback update, so the faulty pass has to
        // finish before this runs.
        versioningHelper =
            dependencyProvider.provideBleCameraVersioningHelper(BleCameraVersioningUtils.MODULE_VERSION, firmwareVersion)
    }


    /*
    ----------------------
    Utilities for this class
    ----------------------
    */

    private fun handleEncryptionAndWriteToGatt(
        serviceId: UUID, characteristicID: UUID, value: ByteArray
    ) {
        // Picks the write path by auth support: encrypted when supported, plain otherwise. A
        // missing helper means the version exchange never finished, and the connection is closed.
        versioningHelper?.let {
            if (it.isAuthSupported()) encryptValueAndWrite(
                serviceId,
                characteristicID,
                value
            ) else writeGattCharacteristic(serviceId, characteristicID, value)
        } ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    private fun encryptValueAndWrite(serviceId: UUID, characteristicID: UUID, value: ByteArray) {
        bleGattCrypto?.let {
            // An encryption error is only logged; nothing is written and the connection stays
            // open.
            when (val result = it.encrypt(value)) {
                is Result.Success -> writeGattCharacteristic(
                    serviceId, characteristicID, result.data
                )
                is Result.Error -> AlarmBluetoothLogger.d("Error encrypting the message for the following serviceId: $serviceId and characteristicID $characteristicID")
            }
        } ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    private fun writeGattCharacteristic(serviceId: UUID, characteristicID: UUID, value: ByteArray) {
        // One write request per call; ordering against other operations is left to the manager's
        // performGattCharacteristicOperation.
        bleCentralManager.performGattCharacteristicOperation(
            serviceId, characteristicID
        ) { writeCharacteristic(value) }
    }


    /*
    ----------------------
    Auth Flow Specific Functions
    ----------------------
    */
    private fun addFirmwareParamsCharacteristicHandler() {
        // Only the firmware params handler is registered, which is enough for the version
        // exchange; the Wi-Fi handlers are added once auth is settled.
        characteristicHandlerMap[BleCameraAuthServiceModel.FIRMWARE_PARAMS_UUID] =
            BleGattCharacteristicHandler(
                BleGattCharacteristicUtf8Parser(),
                BleGattCharacteristicDataHandler(::handleFirmwareParams)
            )
        addCharacteristicHandlers()
    }

    private fun addRetrievalBleTokenCharacteristicHandler() {
        // Registered before the token read in initAuthIfRequired, so the value read has a UTF-8
        // parser and reaches handleBleToken.
        characteristicHandlerMap[BleCameraAuthServiceModel.BLE_TOKEN_UUID] =
            BleGattCharacteristicHandler(
                BleGattCharacteristicUtf8Parser(),
                BleGattCharacteristicDataHandler(::handleBleToken)
            )
        addCharacteristicHandlers()
    }


    private fun readBleVideoDeviceToken() {
        AlarmBluetoothLogger.d("Reading the ble video device token")
        with(bleCentralManager) {
            // The token is read from the auth service; its value reaches handleBleToken through
            // the handler added just before.
            performGattCharacteristicOperation(
                BleCameraAuthServiceModel.SERVICE_UUID,
                BleCameraAuthServiceModel.BLE_TOKEN_UUID
            ) { readCharacteristic() }
        }
    }

    private fun handleBleToken(token: String) {
        // The parsed token goes to listeners first, then to cameraBleTokenFlow. The elvis branch
        // runs only when parsing yields null, and it then logs and closes the connection.
        jsonHelper.getModelFromJson(token, BleVideoDeviceToken::class.java)?.let {
            val cameraBleToken = it.bleDeviceToken
            coroutineScope.launch {
                onEvent(listeners) { onBleCameraTokenReceived(cameraBleToken) }
                cameraBleTokenFlow.emit(cameraBleToken)
            }
        }
            ?: AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            .let { closeGattConnection() }
    }


    override fun onBlePasswordReceived(blePassword: String) {
        // Valid only after a version exchange that supports auth. The password and the connected
        // camera's cameraMac go to authManager, whose result arrives later on authEventsFlow.
        if (versioningHelper?.isAuthSupported() == true) {
            connectedBleDevice?.let {
                authManager.performAuthentication(blePassword, it.cameraMac)
            } ?: run {
                AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
                closeGattConnection()
            }
        } else {
            AlarmBluetoothLogger.d("Attempting to start the authentication flow when it's not supported. Terminating connection....")
            closeGattConnection()
        }
    }

    private fun handleAuthEvents(authenticationEvents: AuthenticationEvents) {
        // Failure closes the connection. Success stores the encryptor, watches its failure events,
        // installs the decrypting handlers, and only then reports Connected, which stops the
        // connection timer.
        when (authenticationEvents) {
            AuthenticationEvents.AuthenticationFailed -> closeGattConnection()
            is AuthenticationEvents.AuthenticationSucceeded -> {
                bleGattCrypto = authenticationEvents.encryptorDecryptor
                // The null-safe chain leaves the job null when no encryptor was given.
                bleGattCryptoEventsCollectionJob =
                    bleGattCrypto
                        ?.encryptionDecryptionEvents
                        ?.onEach(::handleBleGattCryptoEvents)
                        ?.launchIn(coroutineScope)
                AlarmBluetoothLogger.d("Connected to the camera after following the authentication flow")
                initAuthCharacteristics()
                updateCameraConnectionState(BleCameraConnectionStateEvent.Connected)
            }
        }
    }

    private fun initAuthIfRequired(firmwareParams: FirmwareParams) {
        // Auth path: the token handler is added first so the token read has a parser, then the
        // state becomes AuthenticatingDevice, the firmware params go to the auth manager, and the
        // token is read; the session then waits for onBlePasswordReceived.
        versioningHelper?.let {
            if (it.isAuthSupported()) {
                AlarmBluetoothLogger.d("Connected to the video device and initializing the authentication flow")
                addRetrievalBleTokenCharacteristicHandler()
                updateCameraConnectionState(BleCameraConnectionStateEvent.AuthenticatingDevice)
                authManager.setFirmwarePBKDFParam(firmwareParams)
                readBleVideoDeviceToken()
            } else {
                AlarmBluetoothLogger.d("Connected to the camera without following the authentication flow")
                // Without auth the plain handlers are installed and Connected is reported at once,
                // which also cancels the connection timer.
                initNonAuthCharacteristics()
                updateCameraConnectionState(BleCameraConnectionStateEvent.Connected)
            }
        } ?: run {
            AlarmBluetoothLogger.d("Versioning params were not exchanged successfully disconnecting from the camera")
            closeGattConnection()
        }
    }

    private fun initNonAuthCharacteristics() {
        // Same UUIDs as initAuthCharacteristics but with plain parsers; putAll replaces any
        // handler for these keys left from a previous session.
        characteristicHandlerMap.putAll(
            mapOf(
                BleCameraWifiConnectServiceModel.CONNECT_STATUS_UUID to BleGattCharacteristicHandler(
                    BleCameraWifiConnectStatusParser(),
                    BleGattCharacteristicDataHandler(::handleWifiConnectStatusChanged)
                ),
                BleCameraWifiConnectServiceModel.CONNECT_RESULT_UUID to BleGattCharacteristicHandler(
                    BleCameraWifiConnectResultParser(),
                    BleGattCharacteristicDataHandler(::handleWifiConnectResult)
                ),
                BleCameraWifiScanningServiceModel.SCAN_STATUS_UUID to BleGattCharacteristicHandler(
                    BleCameraWifiProvisioningStatusParser(),
                    BleGattCharacteristicDataHandler(::handleScanStatusChanged)
                ),
                BleCameraWifiScanningServiceModel.SCAN_RESULT_UUID to BleGattCharacteristicHandler(
                    BleGattCharacteristicUtf8Parser(),
                    BleGattCharacteristicDataHandler(::handleScanResult)
                ),
                BleCameraWifiScanningServiceModel.SCAN_CHUNK_COUNT to BleGattCharacteristicHandler(
                    BleGattCharacteristicUint8Parser(),
                    BleGattCharacteristicDataHandler(::handleScanChunkCount)
                )
            )
        )
        addCharacteristicHandlers()
    }

    private fun initAuthCharacteristics() {
        // Each parser is wrapped in BleGattCharacteristicDecryptorParser with the session
        // encryptor, while the data handlers are the same as on the plain path.
        bleGattCrypto?.let { decrypter ->
            characteristicHandlerMap.putAll(
                mapOf(
                    BleCameraWifiConnectServiceModel.CONNECT_STATUS_UUID to BleGattCharacteristicHandler(
                        BleGattCharacteristicDecryptorParser(
                            decrypter,
                            BleCameraWifiConnectStatusParser()
                        ),
                        BleGattCharacteristicDataHandler(::handleWifiConnectStatusChanged)
                    ),
                    BleCameraWifiConnectServiceModel.CONNECT_RESULT_UUID to BleGattCharacteristicHandler(
                        BleGattCharacteristicDecryptorParser(
                            decrypter,
                            BleCameraWifiConnectResultParser()
                        ),
                        BleGattCharacteristicDataHandler(::handleWifiConnectResult)
                    ),
                    BleCameraWifiScanningServiceModel.SCAN_STATUS_UUID to BleGattCharacteristicHandler(
                        BleGattCharacteristicDecryptorParser(
                            decrypter,
                            BleCameraWifiProvisioningStatusParser()
                        ),
                        BleGattCharacteristicDataHandler(::handleScanStatusChanged)
                    ),
                    BleCameraWifiScanningServiceModel.SCAN_RESULT_UUID to BleGattCharacteristicHandler(
                        BleGattCharacteristicDecryptorParser(decrypter, BleGattCharacteristicUtf8Parser()),
                        BleGattCharacteristicDataHandler(::handleScanResult)
                    ),
                    BleCameraWifiScanningServiceModel.SCAN_CHUNK_COUNT to BleGattCharacteristicHandler(
                        BleGattCharacteristicDecryptorParser(decrypter, BleGattCharacteristicUint8Parser()),
                        BleGattCharacteristicDataHandler(::handleScanChunkCount)
                    )
                )
            )
            addCharacteristicHandlers()
        } ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    @VisibleForTesting
    internal fun onEvent(
        listeners: List<BleCameraWifiProvisionerListener>,
        task: BleCameraWifiProvisionerListener.() -> Unit
    ) {
        // The list is a parameter so tests can pass their own; each listener runs task with itself
        // as receiver, in list order, on the calling thread.
        listeners.forEach(task)
    }

    private fun handleBleGattCryptoEvents(encryptionDecryptionEvents: EncryptionDecryptionEvents) {
        // Only FAILURE is acted on, by closing the connection.
        when (encryptionDecryptionEvents) {
            EncryptionDecryptionEvents.FAILURE -> closeGattConnection()
        }
    }

    /**
     * The whole map is passed each time, so earlier entries are sent again together with new ones.
     */
    private fun addCharacteristicHandlers() =
        bleCentralManager.addCharacteristicHandlers(characteristicHandlerMap)

    /**
     * This resets local state only and never closes GATT itself; closeGattConnection does both.
     * The accumulated scan map and the handler map are left as they are; the Wi-Fi scan chunks
     * read so far are dropped.
     */
    private fun cleanUp() {
        // NotConnected is reported first; then the scan buffer, crypto job, timers and versioning
        // state are reset, and the session fields are nulled.
        updateCameraConnectionState(BleCameraConnectionStateEvent.NotConnected)
        bufferedScanResults.clear()
        nullifyBleGattCryptoCollectionJobs()
        cancelTimers()
        defaultToStandardModuleVersion()
        versioningHelper = null
        bleGattCrypto = null
        connectedBleDevice = null
    }

    private fun cancelTimers() {
        cancelScanWifiNetworksTimer()
        cancelBleDeviceConnectionTimer()
        cancelConnectToWifiNetworkTimer()
    }

    private fun nullifyBleGattCryptoCollectionJobs() {
        bleGattCryptoEventsCollectionJob?.cancel()
        bleGattCryptoEventsCollectionJob = null
    }

    private inline fun <T> T?.withValidResponse(
        task: (T) -> Unit
    ) {
        this?.let(task) ?: run {
            AlarmBluetoothLogger.d("Unable to parse the json response received from the video device disconnecting ...")
            closeGattConnection()
        }
    }

    override fun closeGattConnection() {
        // cleanUp runs before the manager close, so local state is already NotConnected when the
        // manager closes GATT.
        cleanUp()
        bleCentralManager.closeGattConnection()
    }

    companion object {

        @Volatile
        private var instance: BleCameraWifiProvisioner? = null

        /**
         * Prepended to each advertised device name to form the camera display name in scan
         * results.
         */
        const val ADC_CAMERA_NAME_PREFIX = "ADC-"

        /**
         * 30000 ms, passed to delay in startBleDeviceConnectionTimer.
         */
        const val BLE_DEVICE_CONNECTION_TIMEOUT = 30000L

        /**
         * Public timeout in milliseconds, 30000, in the unit that timeoutDuration parameters pass
         * to delay.
         */
        const val SCAN_FOR_WIFI_TIMEOUT_DURATION = 30000L

        /**
         * Public timeout in milliseconds, 60000, for the connect status timer's timeoutDuration.
         */
        const val CONNECT_TO_WIFI_NETWORK_TIMEOUT_DURATION = 60000L

        /**
         * StringBuilder(CharSequence) copies the characters, so each instance's buffer is its own
         * object and appending to it never changes this value.
         */
        private val INITIAL_SCAN_RESULTS = StringBuilder()

        /**
         * This only drops the reference. The old instance's collectors keep running until its
         * coroutineScope is cancelled, each with its own scan buffer.
         */
        fun resetInstance() {
            instance = null
        }

        @JvmStatic
        @JvmOverloads
        fun getInstance(
            context: Context,
            coroutineScope: CoroutineScope = MainScope(),
            adapterProvider: BluetoothAdapterProvider = BluetoothAdapterProviderImpl,
            dependencyProvider: BleCameraWifiProvisionerDependencyProvider = BleCameraWifiProvisionerDependencyProvider(
                context,
                coroutineScope
            )
        ): BleCameraWifiProvisioner {

            // The arguments matter only on the first call; later calls return the existing
            // instance and ignore them. The adapter is asserted non-null with !!, so a null
            // adapter throws NullPointerException when the instance is created.
            return instance ?: synchronized(this) {
                instance ?: BleCameraWifiProvisionerImpl(
                    coroutineScope,
                    dependencyProvider.provideBleCentralManager(),
                    adapterProvider.getBluetoothAdapter(context)!!,
                    dependencyProvider,
                ).also { instance = it }
            }

        }
    }
}
