package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import com.lorvirio.alarmmobile.bluetooth.common.permission.toList
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothStateListener
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothStateProvider
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementError
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class BleCentralScannerImpl(
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter,
    private val coroutineScope: CoroutineScope,
    private val bluetoothValidator: BluetoothValidator,
    private val bluetoothStateProvider: BluetoothStateProvider,
) : BleCentralScanner, BluetoothStateListener {

    private var matchDeviceCriteria: MatchDeviceCriteria? = null

    override var isScanning: Boolean = false
        private set

    /**
     * With no replay or buffer, emit suspends until every current collector takes the value, and
     * values emitted with no collector are lost.
     */
    override val bluetoothRequirementEventFlow: MutableSharedFlow<BluetoothRequirementError> =
        MutableSharedFlow()

    override val scanEventFlow: MutableSharedFlow<BleScanEvent> = MutableSharedFlow()

    private var scanTimeoutJob: Job? = null

    private val scanPermissions =
        BluetoothPermissions.ScanPermissions.toList()

    private suspend fun withBleRequirements(
        ignoreBluetoothEnabledState: Boolean = false,
        task: (BluetoothLeScanner) -> Unit
    ) {
        val bluetoothRequirementError = if (ignoreBluetoothEnabledState) {
            bluetoothValidator.validateBluetoothPermissionGranted(scanPermissions)
        } else {
            bluetoothValidator.validateBluetoothRequirements(scanPermissions)
        }
        if (!bluetoothRequirementError.isSuccessful()) {
            AlarmBluetoothLogger.d("Emitting bluetooth requirement error $bluetoothRequirementError")
            // A failed validation is emitted on the requirement flow and the task never runs, so a
            // scan cannot start or stop without the required permissions (and, unless ignored, the
            // other Bluetooth requirements).
            bluetoothRequirementEventFlow.emit(bluetoothRequirementError as BluetoothRequirementError)
            return
        }

        // If the adapter gives no scanner, scan state, the Bluetooth state listener, the criteria
        // and the timeout are reset here, as stopScan does, so a later startScan is not dropped as
        // already scanning.
        val bleScanner = bluetoothAdapter.bluetoothLeScanner
        if (bleScanner == null) {
            AlarmBluetoothLogger.w("BluetoothLeScanner is null, dropping the task")
            isScanning = false
            bluetoothStateProvider.unregisterListener(this, context)
            matchDeviceCriteria = null
            cancelTimeoutJob()
            return
        }
        try {
            task.invoke(bleScanner)
        } catch (securityException: SecurityException) {
            AlarmBluetoothLogger.e(
                securityException,
                "SecurityException occurred when calling task callback in withBleRequirements in BleCentralScannerImpl"
            )
            bluetoothRequirementEventFlow.emit(
                BluetoothRequirementError.PermissionNotGranted(
                    scanPermissions
                )
            )
        }
    }

    @Throws(SecurityException::class)
    override fun startScan(
        scanFilters: List<ScanFilter>?,
        scanSettings: ScanSettings,
        matchDeviceCriteria: MatchDeviceCriteria,
        timeoutInMilliseconds: Long
    ) {
        // startScan returns at once; validation, the already-scanning check and the platform call
        // all run inside the launched coroutine.
        coroutineScope.launch {
            withBleRequirements start@{
                // A second startScan while scanning is ignored, so the first call's criteria,
                // filters and timeout stay in effect.
                if (isScanning) {
                    AlarmBluetoothLogger.d("Called startScan while isScanning is true, dropping...")
                    return@start
                }
                // Cleared before scanning so the timeout never emits results left from a previous
                // scan.
                accumulatedScanList.clear()
                isScanning = true
                // Registered only while scanning so disabling Bluetooth stops this scan; stopScan
                // unregisters it.
                bluetoothStateProvider.registerListener(this@BleCentralScannerImpl, context)
                this@BleCentralScannerImpl.matchDeviceCriteria = matchDeviceCriteria
                AlarmBluetoothLogger.d("Starting BLE scan...")
                it.startScan(
                    scanFilters,
                    scanSettings,
                    scanCallback
                )
                // The timeout starts only after the platform scan has been started.
                emitScanListAndStopScanningIfStillScanning(timeoutInMilliseconds)
            }
        }
    }

    /**
     * Holds at most one result per device address, the latest one last.
     */
    private val accumulatedScanList = mutableListOf<ScanResult>()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            logScanResultIfEnabled(result)
            handleScanResult(callbackType, result)
        }

        /**
         * Callback method invoked when scanner receives bulk results.
         *
         * This method is triggered when the scanner is configured to report results in batches,
         * rather than one at a time. It provides a list of [ScanResult] objects that have been collected.
         *
         * @param results A list of [ScanResult] objects representing the scanned Bluetooth devices.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // not implemented
        }

        /**
         * Triggered when a BLE scan fails to start.
         *
         * @param errorCode The error code that represents the failure. See [ScanCallback]
         *  for common error codes like:
         *  - [ScanCallback.SCAN_FAILED_ALREADY_STARTED]
         *  - [ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED]
         *  - [ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED]
         *  - [ScanCallback.SCAN_FAILED_INTERNAL_ERROR]
         */
        override fun onScanFailed(errorCode: Int) {
            handleScanFailed(errorCode)
        }
    }

    private fun emitScanListAndStopScanningIfStillScanning(timeoutInMilliseconds: Long) {
        scanTimeoutJob = coroutineScope.launch {
            delay(timeoutInMilliseconds)
            // A scan already stopped by a match, failure or Bluetooth being disabled emits nothing
            // on timeout.
            if (!isScanning) {
                return@launch
            }
            if (accumulatedScanList.isEmpty()) {
                AlarmBluetoothLogger.d("Scan timed out, calling stopScan and emitting ScanTimedOut event")
                scanEventFlow.emit(BleScanEvent.ScanTimedOutWithNoResults)
            } else {
                AlarmBluetoothLogger.d(
                    "Scan timed out, emitting the scan list of size: ${accumulatedScanList.size}"
                )
                // A copy, as the next scan clears the list and late results change it.
                scanEventFlow.emit(BleScanEvent.DeviceListFound(accumulatedScanList.toList()))
            }
            // The list event is emitted before stopping, and stopScan then cancels this timeout
            // job.
            stopScan()
        }
    }

    @Throws(SecurityException::class)
    override fun stopScan() {
        AlarmBluetoothLogger.d("Calling stop scan")
        coroutineScope.launch {
            // Only permissions are checked, so a stop can still proceed after Bluetooth is turned
            // off.
            withBleRequirements(ignoreBluetoothEnabledState = true) stop@{
                // Repeated stops, for example a match followed by a timeout, do nothing after the
                // first.
                if (!isScanning) {
                    AlarmBluetoothLogger.d("Called stopScan while isScanning is already false, dropping...")
                    return@stop
                }
                isScanning = false
                bluetoothStateProvider.unregisterListener(this@BleCentralScannerImpl, context)
                // Cleared so a result delivered after stopping triggers another, no-op, stopScan
                // instead of a match.
                matchDeviceCriteria = null
                AlarmBluetoothLogger.d("Stopping BLE Scan...")
                it.stopScan(scanCallback)
                cancelTimeoutJob()
            }
        }
    }

    override fun onBluetoothEnabled() {
        // not implemented
    }

    override fun onBluetoothDisabled() {
        stopScan()
        coroutineScope.launch {
            AlarmBluetoothLogger.d("Scan stopped from bluetooth being disabled")
            // Emitted whether or not the stop above finds a running scan.
            scanEventFlow.emit(BleScanEvent.ScanStoppedFromBluetoothDisabled)
        }
    }

    /**
     * Nulled after cancelling so the next scan's timeout is tracked on its own.
     */
    private fun cancelTimeoutJob() {
        scanTimeoutJob?.cancel()
        scanTimeoutJob = null
    }

    private fun handleScanResult(scanCallbackType: Int, scanResult: ScanResult) {
        coroutineScope.launch {
            // A result with no criteria means no scan should be running; stopping avoids scanning
            // with nothing to end it.
            if (matchDeviceCriteria == null) {
                AlarmBluetoothLogger.w(
                    "Got scan result with a null MatchDeviceCriteria, stopping to prevent indefinite scanning... "
                )
                stopScan()
                return@launch
            }
            // A null result or any other outcome is ignored and scanning continues.
            when (val matchDeviceResult =
                matchDeviceCriteria?.isCorrectDevice(scanCallbackType, scanResult)) {
                is MatchDeviceResult.SuccessfulMatch -> {
                    handleSuccessfulMatch(scanCallbackType, scanResult, matchDeviceResult)
                }

                MatchDeviceResult.SuccessfulAccumulatedMatch -> {
                    handleSuccessfulAccumulatedMatch(scanResult)
                }

                else -> {}
            }
        }
    }


    /**
     * Handles a successful match for a scan result by stopping the scan and emitting the result.
     *
     * This method is invoked when a BLE scan finds a device that matches the specified criteria.
     * It performs the following actions:
     * 1. Logs the successful match.
     * 2. Stops the current BLE scan.
     * 3. Emits a [BleScanEvent.DeviceFound] event containing the scan details and the
     *    recommendation to auto-connect.
     *
     * @param scanCallbackType The type of scan callback (e.g., [android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES]).
     * @param scanResult The [ScanResult] object containing details about the discovered device.
     * @param successfulMatch The [MatchDeviceResult.SuccessfulMatch] instance containing metadata
     *                        about the match, specifically whether the connection should be automatic.
     */
    private suspend fun handleSuccessfulMatch(
        scanCallbackType: Int,
        scanResult: ScanResult,
        successfulMatch: MatchDeviceResult.SuccessfulMatch
    ) {
        AlarmBluetoothLogger.d("Got a successful match, stopping the scan")
        // The criteria are cleared and the stop is requested before DeviceFound is emitted, so no
        // further match can follow this one.
        matchDeviceCriteria = null
        stopScan()
        scanEventFlow.emit(
            BleScanEvent.DeviceFound(
                scanCallbackType,
                scanResult,
                successfulMatch.shouldAutoConnectToGatt
            )
        )
    }

    /**
     * Handles a scan result that matches criteria for accumulation.
     *
     * This method manages a list of discovered devices. To prevent duplicate entries for the
     * same device, it first removes any existing [ScanResult] with the same hardware address
     * before adding the new one.
     *
     * @param scanResult The [ScanResult] object to be processed.
     */
    private fun handleSuccessfulAccumulatedMatch(scanResult: ScanResult) {
        // Replacing by address keeps one entry per device and moves the newest result to the end;
        // for example, results A, B and then A again leave B followed by the new A.
        accumulatedScanList.removeIf {
            it.device.address == scanResult.device.address
        }
        accumulatedScanList.add(scanResult)
    }

    /**
     * Handles a scan failure by logging the error, emitting a [BleScanEvent.ScanFailed] event
     * and stopping the scan.
     *
     * @param errorCode The error code of the scan failure. This should be one of the error codes
     * defined in [ScanCallback], such as [ScanCallback.SCAN_FAILED_INTERNAL_ERROR] or
     * [ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED]
     */
    private fun handleScanFailed(errorCode: Int) {
        coroutineScope.launch {
            AlarmBluetoothLogger.w("onScanFailed called with error code $errorCode")
            // ScanFailed is emitted first, then the scan state is cleared.
            scanEventFlow.emit(BleScanEvent.ScanFailed(errorCode))
            stopScan()
        }
    }


    /**
     * Logs the details of a Bluetooth scan result if scan result logging is enabled.
     *
     * This function retrieves the device's MAC address, its advertised device name, and the full
     * advertising data (scan record) in a hexadecimal format.
     *
     * @param scanResult The [ScanResult] object containing information about the discovered
     * Bluetooth device.
     */
    private fun logScanResultIfEnabled(scanResult: ScanResult) {
        if (!AlarmBluetoothLogger.getEnableScanResultLogs()) {
            return
        }

        val bluetoothAddress = scanResult.device.address
        val deviceName = scanResult.scanRecord?.deviceName
        // Each byte becomes two lowercase hex digits; for example, bytes 2, 1 and 6 log as "0x02
        // 0x01 0x06", and a byte of -1 logs as "0xff".
        val scanRecordBytes = scanResult.scanRecord?.bytes?.joinToString(separator = " ") {
            String.format("0x%02x", it)
        }

        AlarmBluetoothLogger.d(
            "Scan Result Found: Bluetooth Address - $bluetoothAddress\nDevice Name - $deviceName\nFull Byte Array - $scanRecordBytes"
        )
    }
}
