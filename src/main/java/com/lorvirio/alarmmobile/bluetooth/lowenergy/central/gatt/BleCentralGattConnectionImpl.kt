/*
 * Manages one Bluetooth Low Energy GATT client connection in the central role: it opens the link,
 * tracks its state, discovers services, runs reads, writes and notification subscriptions, and
 * tears everything down on disconnect or when Bluetooth is switched off. Platform GATT callbacks
 * arrive through a compat listener and are moved onto the supplied coroutine scope, where they
 * update gattConnectionState and publish events on three shared flows for connection, requirement
 * and characteristic events. Each public entry point first checks connect permissions, and usually
 * that Bluetooth is on, through the validator, and turns a failure or a SecurityException into a
 * requirement error event instead of throwing. Characteristic operations go through a queue whose
 * current task is ended from the matching read, write or descriptor-write callback, and getService
 * only finds characteristics once service discovery has finished.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import android.annotation.SuppressLint
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection.BleGattCharacteristicOperation
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build

import androidx.annotation.VisibleForTesting

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import com.lorvirio.alarmmobile.bluetooth.common.permission.toList
import com.lorvirio.alarmmobile.bluetooth.common.util.isIndicatable
import com.lorvirio.alarmmobile.bluetooth.common.util.isNotifiable
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothStateListener
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothStateProvider
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementError
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidator
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicHandler

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Holds the single BluetoothGatt for this instance and listens for Bluetooth on/off changes only
 * while a connection is being opened or held; the listener is registered in connectToGatt and
 * removed in cleanup.
 */
internal class BleCentralGattConnectionImpl(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val bluetoothValidator: BluetoothValidator,
    private val bluetoothStateProvider: BluetoothStateProvider,
) : BleCentralGattConnection, BluetoothStateListener {

    companion object {
        // Client Characteristic Configuration Descriptor
        val CCCD_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        /**
         * Evaluated once when the class loads; TIRAMISU is API level 33, so devices on 32 and
         * lower take the deprecated write paths that set the value on the characteristic or
         * descriptor object.
         */
        private val IS_BELOW_API_33 = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        /**
         * The same permission list is used for every validation and for every PermissionNotGranted
         * error this class emits.
         */
        private val CONNECT_PERMISSIONS = BluetoothPermissions.ConnectPermissions.toList()
    }

    /**
     * Set by connectToGatt and cleared to null on close or cleanup; every GATT call goes through a
     * safe call on it, so a call made after cleanup does nothing rather than throwing.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Keyed by characteristic UUID only, not by service, so two services with the same
     * characteristic UUID share one handler; later addCharacteristicHandlers calls overwrite
     * entries with the same key. Emptied in cleanup, so handlers must be added again after each
     * new connection.
     */
    private val characteristicHandlerMap: MutableMap<UUID, BleGattCharacteristicHandler<*>> = mutableMapOf()

    /**
     * Its current task is ended from the GATT callbacks and from the early exits in
     * setCharacteristicNotificationHelper; cleanup clears it on disconnect.
     */
    private val characteristicOperationQueue: GattCharacteristicOperationQueue =
        GattCharacteristicOperationQueue()

    /**
     * Written from coroutines on coroutineScope and read by the guard in
     * isConnectingOrConnectedToDevice; it moves from NOT_CONNECTED to CONNECTING to CONNECTED to
     * SERVICES_DISCOVERED, with DISCONNECTING set only from the platform callback.
     */
    override var gattConnectionState: BleGattConnectionState = BleGattConnectionState.NOT_CONNECTED
    /**
     * Created with no replay and no buffer, so an event emitted while nothing collects is dropped,
     * and emit suspends until every current collector has taken it.
     */
    override val gattConnectionEventFlow: MutableSharedFlow<BleGattConnectionEvent> = MutableSharedFlow()

    /**
     * Carries each failed validation and each caught SecurityException from connect, close,
     * service discovery and characteristic operations.
     */
    override val bluetoothRequirementEventFlow: MutableSharedFlow<BluetoothRequirementError> =
        MutableSharedFlow()

    override val gattCharacteristicEventFlow: MutableSharedFlow<BleGattCharacteristicEvent> =
        MutableSharedFlow()

    /**
     * The connection and discovery callbacks are handed to coroutineScope, while the read, write
     * and descriptor callbacks end the queued task directly on whatever thread calls them.
     */
    private val gattCallbackCompatListener: BluetoothGattCallbackCompatListener =
        object : BluetoothGattCallbackCompatListener {
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                AlarmBluetoothLogger.d("onServicesDiscovered called, status: $status")
                coroutineScope.launch {
                    onGattServicesDiscovered(status)
                }
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                AlarmBluetoothLogger.d("onConnectionStateChange called, status: $status, newState: $newState")
                coroutineScope.launch {
                    onGattConnectionStateChanged(status, newState)
                }
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int,
            ) {
                AlarmBluetoothLogger.d("onCharacteristicRead for characteristic UUID: ${characteristic.uuid}, status: $status")
                // Read results go through the same handler lookup as notifications, so a handler
                // registered for the UUID sees both.
                handleGattCharacteristicOperationValue(characteristic, status, value)
                // Runs once the value has been handed to a coroutine, not once it has been
                // handled, so the next queued task can start before the handler has run.
                finishCurrentGattOperationTask()
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                AlarmBluetoothLogger.d("onCharacteristicWrite for characteristic UUID: ${characteristic.uuid}, status: $status")
                // Write results carry no value here; only the queue is advanced, and a failed
                // write status is logged but raises no error event.
                finishCurrentGattOperationTask()
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                AlarmBluetoothLogger.d("onCharacteristicChanged for characteristic UUID: ${characteristic.uuid}")
                // Notifications and indications carry no status of their own, so success is passed
                // in; they do not end a queued task, since they are not replies to one.
                handleGattCharacteristicOperationValue(
                    characteristic = characteristic,
                    status = BluetoothGatt.GATT_SUCCESS,
                    value = value
                )
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                AlarmBluetoothLogger.d("onDescriptorWrite for descriptor UUID: ${descriptor.uuid}")
                // The status is not checked, so a failed CCCD write still just ends the subscribe
                // or unsubscribe task.
                finishCurrentGattOperationTask()
            }
        }

    /**
     * This object, not the listener, is what connectGatt receives.
     */
    private val gattCallback = BluetoothGattCallbackCompat(gattCallbackCompatListener)

    private fun finishCurrentGattOperationTask() {
        characteristicOperationQueue.finishCurrentTask()
    }

    private suspend fun withBleRequirements(
        ignoreBluetoothEnabledState: Boolean = false,
        task: () -> Unit,
    ) {
        val requirement = if (ignoreBluetoothEnabledState) {
            bluetoothValidator.validateBluetoothPermissionGranted(CONNECT_PERMISSIONS)
        } else {
            bluetoothValidator.validateBluetoothRequirements(CONNECT_PERMISSIONS)
        }

        if (!requirement.isSuccessful()) {
            AlarmBluetoothLogger.d("Emitting bluetooth requirement error $requirement")
            bluetoothRequirementEventFlow.emit(requirement as BluetoothRequirementError)
            return
        }

        try {
            task()
        } catch (securityException: SecurityException) {
            AlarmBluetoothLogger.e(securityException, "SecurityException occurred when calling task callback in withBleRequirements")
            bluetoothRequirementEventFlow.emit(BluetoothRequirementError.PermissionNotGranted(CONNECT_PERMISSIONS))
        }
    }

    @SuppressLint("MissingPermission")
    // permission enforcement is done manually via the withBleRequirements checks
    override fun connectToGatt(bluetoothDevice: BluetoothDevice, autoConnect: Boolean) {
        coroutineScope.launch {
            // The guard lets a new connect through from NOT_CONNECTED or DISCONNECTING, and stops
            // it in CONNECTING, CONNECTED or SERVICES_DISCOVERED.
            if (isConnectingOrConnectedToDevice()) {
                AlarmBluetoothLogger.w("Attempted to call connectToGatt but we are already connecting to or connected to a BluetoothGatt")
                return@launch
            }

            // Checks both permissions and that Bluetooth is on; on failure nothing is registered
            // and the state stays as it was.
            val requirement = bluetoothValidator.validateBluetoothRequirements(CONNECT_PERMISSIONS)

            if (!requirement.isSuccessful()) {
                AlarmBluetoothLogger.d("Emitting bluetooth requirement error $requirement")
                bluetoothRequirementEventFlow.emit(requirement as BluetoothRequirementError)
                return@launch
            }

            try {
                // Registered before connecting so that switching Bluetooth off mid-connect reaches
                // onBluetoothDisabled and closes the link; cleanup removes it again.
                bluetoothStateProvider.registerListener(this@BleCentralGattConnectionImpl, context)

                // The event is emitted before the state changes, so a collector reacting to
                // Connecting still sees the previous state.
                gattConnectionEventFlow.emit(BleGattConnectionEvent.Connecting)
                gattConnectionState = BleGattConnectionState.CONNECTING

                AlarmBluetoothLogger.d("Calling connectGatt")
                // TRANSPORT_LE asks for a low energy link even for dual-mode devices; the result
                // is kept so later discovery, reads and writes use this client, and results arrive
                // through gattCallback.
                bluetoothGatt = bluetoothDevice.connectGatt(
                    context,
                    autoConnect,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                )
            } catch (securityException: SecurityException) {
                AlarmBluetoothLogger.e(securityException, "SecurityException occurred when calling task callback in withBleRequirements")
                bluetoothRequirementEventFlow.emit(BluetoothRequirementError.PermissionNotGranted(CONNECT_PERMISSIONS))
            }
        }
    }

    /**
     * Does nothing unless the state is CONNECTING, CONNECTED or SERVICES_DISCOVERED.
     */
    override fun closeGattConnection() {
        closeGattConnectionHelper(disconnectedFromBluetoothDisabled = false)
    }

    /**
     * The flag only picks which disconnect event is emitted at the end:
     * BleGattDisconnectFromBluetoothDisabled for true, BleGattDisconnected for false.
     */
    private fun closeGattConnectionHelper(disconnectedFromBluetoothDisabled: Boolean = false) {
        AlarmBluetoothLogger.d("Disconnecting from GATT")
        coroutineScope.launch {
            if (!isConnectingOrConnectedToDevice()) {
                AlarmBluetoothLogger.w("Attempted to disconnect from the BluetoothGatt when we're not connected")
                return@launch
            }

            // Only the permission is checked here, not whether Bluetooth is on, because this path
            // also runs when Bluetooth has just been switched off.
            val requirement = bluetoothValidator.validateBluetoothPermissionGranted(CONNECT_PERMISSIONS)

            if (!requirement.isSuccessful()) {
                AlarmBluetoothLogger.d("Emitting bluetooth requirement error $requirement")
                bluetoothRequirementEventFlow.emit(requirement as BluetoothRequirementError)
                return@launch
            }

            try {
                // After close the reference is dropped, so the cleanup that follows finds null and
                // skips its own close.
                bluetoothGatt?.disconnect()
                bluetoothGatt?.close()
                bluetoothGatt = null
                // State and the disconnect event are set here directly, since after close the
                // platform no longer reports the disconnect through the callback.
                handleGattDisconnected(disconnectedFromBluetoothDisabled)
            } catch (securityException: SecurityException) {
                AlarmBluetoothLogger.e(securityException, "SecurityException occurred when calling task callback in withBleRequirements")
                bluetoothRequirementEventFlow.emit(BluetoothRequirementError.PermissionNotGranted(CONNECT_PERMISSIONS))
            }
        }
    }

    /**
     * Nothing reconnects when Bluetooth comes back; the caller has to call connectToGatt again.
     */
    override fun onBluetoothEnabled() {
        // no-op
    }

    /**
     * Routes through the helper so collectors can tell a Bluetooth-off disconnect from an ordinary
     * one.
     */
    override fun onBluetoothDisabled() {
        AlarmBluetoothLogger.d("GATT Disconnected because bluetooth was disabled")
        closeGattConnectionHelper(disconnectedFromBluetoothDisabled = true)
    }

    /**
     * A bad status emits BleGattError but does not stop the state handling below, so a failed
     * connect that reports STATE_DISCONNECTED both emits the error and runs the full disconnect
     * path.
     */
    internal suspend fun onGattConnectionStateChanged(status: Int, newState: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AlarmBluetoothLogger.w("Invalid GATT status in onGattConnectionStateChanged, status - $status")
            emitGattError(status)
        }

        // STATE_CONNECTING is not handled, since connectToGatt already set CONNECTING; any other
        // value leaves the state alone.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                handleGattConnected()
            }

            BluetoothProfile.STATE_DISCONNECTED -> {
                handleGattDisconnected(disconnectedFromBluetoothDisabled = false)
            }

            BluetoothProfile.STATE_DISCONNECTING -> {
                // No event is emitted for this step; collectors learn of it only from the state
                // field.
                gattConnectionState = BleGattConnectionState.DISCONNECTING
            }
        }
    }

    /**
     * CONNECTED and its event are published before the requirement check, so if Bluetooth or the
     * permission is lost at this point the state stays CONNECTED with no service discovery
     * started.
     */
    @SuppressLint("MissingPermission")
    // permission enforcement is done via the withBleRequirements method
    private suspend fun handleGattConnected() {
        gattConnectionState = BleGattConnectionState.CONNECTED
        gattConnectionEventFlow.emit(BleGattConnectionEvent.BleGattConnected)
        val requirement = bluetoothValidator.validateBluetoothRequirements(CONNECT_PERMISSIONS)

        if (!requirement.isSuccessful()) {
            AlarmBluetoothLogger.d("Emitting bluetooth requirement error $requirement")
            bluetoothRequirementEventFlow.emit(requirement as BluetoothRequirementError)
            return
        }

        try {
            // The discovery result comes back through onServicesDiscovered and
            // onGattServicesDiscovered, which moves the state to SERVICES_DISCOVERED.
            bluetoothGatt?.discoverServices()
        } catch (securityException: SecurityException) {
            AlarmBluetoothLogger.e(securityException, "SecurityException occurred when calling task callback in withBleRequirements")
            bluetoothRequirementEventFlow.emit(BluetoothRequirementError.PermissionNotGranted(CONNECT_PERMISSIONS))
        }
    }

    /**
     * Shared by the platform-reported disconnect and the local close; cleanup runs first so
     * handlers, queued tasks and the client are gone before collectors hear of the disconnect.
     */
    private suspend fun handleGattDisconnected(disconnectedFromBluetoothDisabled: Boolean = false) {
        cleanup()
        gattConnectionState = BleGattConnectionState.NOT_CONNECTED
        gattConnectionEventFlow.emit(
            if (disconnectedFromBluetoothDisabled) {
                BleGattConnectionEvent.BleGattDisconnectFromBluetoothDisabled
            } else {
                BleGattConnectionEvent.BleGattDisconnected
            }
        )
    }

    /**
     * Drops every handler and every pending queued task, so nothing from the old link runs against
     * a new one.
     */
    private fun cleanup() {
        AlarmBluetoothLogger.d("Cleaning up resources")
        characteristicHandlerMap.clear()
        characteristicOperationQueue.clear()
        // A disconnect that the peripheral or a failed connect reports still releases the client.
        bluetoothGatt?.close()
        bluetoothGatt = null
        // Pairs with the registration in connectToGatt.
        bluetoothStateProvider.unregisterListener(this, context)
    }

    /**
     * A failed discovery emits BleGattError and then closes; closeGattConnection goes on in its
     * own coroutine and finds the state still CONNECTED, so the close does run.
     */
    internal suspend fun onGattServicesDiscovered(status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AlarmBluetoothLogger.w("Invalid GATT status in onGattServicesDiscovered, status - $status")
            emitGattError(status)
            closeGattConnection()
            return
        }

        // From here on performGattCharacteristicOperation can look up services and characteristics
        // on the client.
        gattConnectionState = BleGattConnectionState.SERVICES_DISCOVERED
        gattConnectionEventFlow.emit(BleGattConnectionEvent.BleGattServicesDiscovered)
    }

    private suspend fun emitGattError(errorStatusCode: Int) {
        gattConnectionEventFlow.emit(BleGattConnectionEvent.BleGattError(errorStatusCode))
    }

    /**
     * DISCONNECTING and NOT_CONNECTED give false: connectToGatt may start a new link while an old
     * one is still disconnecting, and closeGattConnection does nothing in those states.
     */
    private fun isConnectingOrConnectedToDevice(): Boolean {
        return gattConnectionState == BleGattConnectionState.CONNECTING ||
                gattConnectionState == BleGattConnectionState.CONNECTED ||
                gattConnectionState == BleGattConnectionState.SERVICES_DISCOVERED
    }

    /**
     * Merged into the existing map, not replacing it; it can be called before or after connecting,
     * but cleanup on disconnect empties it.
     */
    override fun addCharacteristicHandlers(handlers: Map<UUID, BleGattCharacteristicHandler<*>>) {
        characteristicHandlerMap.putAll(handlers)
    }

    /**
     * Bound to one characteristic found during performGattCharacteristicOperation; each method
     * only enqueues, so the GATT call runs when the queue reaches it, against whatever
     * bluetoothGatt holds at that time.
     */
    private inner class BleGattCharacteristicOperationImpl(
        private val characteristic: BluetoothGattCharacteristic,
        private val descriptorNotificationConstants: DescriptorNotificationConstants,
    ) : BleGattCharacteristicOperation {

        override fun writeCharacteristic(newValue: ByteArray) {
            // Uses the write type stored on the characteristic object, so whether a response is
            // requested is not chosen by the caller.
            characteristicOperationQueue.enqueue {
                writeCharacteristicCompat(newValue = newValue, writeType = characteristic.writeType)
            }
        }

        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        override fun readCharacteristic() {
            // The value arrives in onCharacteristicRead, which hands it to the registered handler
            // and ends this task.
            characteristicOperationQueue.enqueue {
                bluetoothGatt?.readCharacteristic(characteristic)
            }
        }

        /**
         * Enabling takes two steps, a local setCharacteristicNotification and a write to the CCCD
         * on the peripheral; the descriptor-write callback ends the task.
         */
        override fun subscribeToCharacteristicNotifications() {
            characteristicOperationQueue.enqueue {
                setCharacteristicNotificationHelper(shouldEnable = true)
            }
        }

        override fun unsubscribeToCharacteristicNotifications() {
            characteristicOperationQueue.enqueue {
                setCharacteristicNotificationHelper(shouldEnable = false)
            }
        }

        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        private fun setCharacteristicNotificationHelper(shouldEnable: Boolean) {
            // Example: a characteristic that is both indicatable and notifiable is enabled with
            // enableIndicationValue, since indication is checked first; disabling uses
            // disableNotificationValue for either kind.
            val payload = if (shouldEnable) {
                getEnableNotificationPayload()
            } else {
                getDisabledNotificationPayload()
            }

            // Each early return ends the queued task, as no GATT callback follows to end it.
            if (payload == null) {
                finishCurrentGattOperationTask()
                return
            }

            // A characteristic without this descriptor cannot be subscribed to, so the task ends
            // here with no log or event.
            val cccd = characteristic.getDescriptor(CCCD_DESCRIPTOR_UUID) ?: return finishCurrentGattOperationTask()

            // A null client also counts as failure here, because the safe call yields null, not
            // true.
            if (bluetoothGatt?.setCharacteristicNotification(characteristic, shouldEnable) != true) {
                AlarmBluetoothLogger.w("setCharacteristicNotification returned false, exiting...")
                finishCurrentGattOperationTask()
                return
            }

            // The descriptor-write callback ends the queued task once the peripheral answers.
            writeDescriptorCompat(cccd, payload)
        }

        /**
         * Returns null when the characteristic can neither notify nor indicate, which makes the
         * caller end the task without writing.
         */
        private fun getEnableNotificationPayload(): ByteArray? {
            return when {
                characteristic.isIndicatable() -> {
                    descriptorNotificationConstants.enableIndicationValue
                }

                characteristic.isNotifiable() -> descriptorNotificationConstants.enableNotificationValue

                else -> {
                    AlarmBluetoothLogger.w("Characteristic does not have NOTIFY or INDICATE properties in getEnableNotificationPayload")
                    null
                }
            }
        }

        /**
         * Both kinds share one disable value, so one check covers notify and indicate.
         */
        private fun getDisabledNotificationPayload(): ByteArray? {
            if (characteristic.isNotifiable() || characteristic.isIndicatable()) {
                return descriptorNotificationConstants.disableNotificationValue
            }

            AlarmBluetoothLogger.w("Characteristic does not have NOTIFY or INDICATE properties in getDisabledNotificationPayload")

            return null
        }

        /**
         * Picks the platform API by the version flag from the companion; both paths end in
         * onCharacteristicWrite, which ends the queued task.
         */
        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        private fun writeCharacteristicCompat(newValue: ByteArray, writeType: Int) {
            if (IS_BELOW_API_33) {
                writeCharacteristicPreApi33(newValue = newValue, writeType = writeType)
                return
            }

            writeCharacteristicPostApi33(newValue = newValue, writeType = writeType)
        }

        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        @Suppress("DEPRECATION")
        // intended deprecation because this method is only called from the Api 33 compatibility method
        private fun writeCharacteristicPreApi33(newValue: ByteArray, writeType: Int) {
            AlarmBluetoothLogger.d("Calling writeCharacteristicPreApi33")
            // Before API 33 the value and write type travel on the characteristic object, so they
            // are set just before the call that reads them.
            characteristic.value = newValue
            characteristic.writeType = writeType
            bluetoothGatt?.writeCharacteristic(characteristic)
        }

        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        private fun writeCharacteristicPostApi33(newValue: ByteArray, writeType: Int) {
            AlarmBluetoothLogger.d("Calling writeCharacteristicPostApi33")
            // From API 33 the value and write type are passed directly, leaving the characteristic
            // object unchanged.
            bluetoothGatt?.writeCharacteristic(
                characteristic,
                newValue,
                writeType
            )
        }

        /**
         * Same split as writeCharacteristicCompat; the result comes back through
         * onDescriptorWrite.
         */
        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        private fun writeDescriptorCompat(descriptor: BluetoothGattDescriptor, newValue: ByteArray) {
            if (IS_BELOW_API_33) {
                writeDescriptorPreApi33(descriptor = descriptor, newValue = newValue)
                return
            }

            writeDescriptorPostApi33(descriptor = descriptor, newValue = newValue)
        }

        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        @Suppress("DEPRECATION")
        // intended deprecation because this method is only called from the Api 33 compatibility method
        private fun writeDescriptorPreApi33(descriptor: BluetoothGattDescriptor, newValue: ByteArray) {
            AlarmBluetoothLogger.d("Calling writeDescriptorPreApi33")
            // As with characteristics, the old API takes the value from the descriptor object
            // itself.
            descriptor.value = newValue
            bluetoothGatt?.writeDescriptor(descriptor)
        }

        @SuppressLint("MissingPermission")
        // permission enforcement is done via the withBleRequirements method
        private fun writeDescriptorPostApi33(descriptor: BluetoothGattDescriptor, newValue: ByteArray) {
            AlarmBluetoothLogger.d("Calling writeDescriptorPostApi33")
            bluetoothGatt?.writeDescriptor(descriptor, newValue)
        }
    }

    /**
     * Moves onto coroutineScope from the read and changed callbacks; a failed status emits
     * CharacteristicOperationError with the raw code and the value is not passed on.
     */
    private fun handleGattCharacteristicOperationValue(
        characteristic: BluetoothGattCharacteristic,
        status: Int,
        value: ByteArray,
    ) {
        coroutineScope.launch {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AlarmBluetoothLogger.w("handleGattCharacteristicOperation called with non successful status code: $status")
                gattCharacteristicEventFlow.emit(BleGattCharacteristicEvent.CharacteristicOperationError(status))
                return@launch
            }

            handleSuccessfulCharacteristicOperationValue(characteristic, value)
        }
    }

    /**
     * Runs the handler synchronously on the calling coroutine; a UUID with no handler is logged
     * and the value dropped, with no event emitted.
     */
    @VisibleForTesting
    internal fun handleSuccessfulCharacteristicOperationValue(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        val uuid = characteristic.uuid

        val handler = characteristicHandlerMap[uuid]

        if (handler == null) {
            AlarmBluetoothLogger.w("BleGattCharacteristicHandler does not exist for $uuid")

            return
        }

        handler.handleCharacteristic(value)
    }

    /**
     * Looks up the characteristic and gives the caller an operation object; the callback runs
     * inside the coroutine, and anything it enqueues runs later through the queue.
     */
    @SuppressLint("MissingPermission")
    // permission enforcement is done via the withBleRequirements method
    override fun performGattCharacteristicOperation(
        serviceUUID: UUID,
        characteristicUUID: UUID,
        descriptorNotificationConstants: DescriptorNotificationConstants,
        task: (BleGattCharacteristicOperation) -> Unit,
    ) {
        coroutineScope.launch {
            val requirement = bluetoothValidator.validateBluetoothRequirements(CONNECT_PERMISSIONS)

            if (!requirement.isSuccessful()) {
                AlarmBluetoothLogger.d("Emitting bluetooth requirement error $requirement")
                bluetoothRequirementEventFlow.emit(requirement as BluetoothRequirementError)
                return@launch
            }

            try {
                // getService returns null until service discovery has finished, so a call made
                // before SERVICES_DISCOVERED or after cleanup lands in the branch below; a missing
                // service and a missing characteristic are reported the same way.
                val characteristic =
                    bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

                if (characteristic == null) {
                    AlarmBluetoothLogger.w("BluetoothGattCharacteristic or BluetoothGattService does not exist for serviceUUID $serviceUUID and characteristicUUID $characteristicUUID")
                    gattCharacteristicEventFlow.emit(BleGattCharacteristicEvent.CharacteristicDoesNotExist(characteristicUUID))
                    return@launch
                }
                // A SecurityException thrown while the callback itself runs is caught below, but
                // the queued GATT calls run later, outside this try.
                task(
                    BleGattCharacteristicOperationImpl(
                        characteristic = characteristic,
                        descriptorNotificationConstants = descriptorNotificationConstants
                    )
                )
            } catch (securityException: SecurityException) {
                AlarmBluetoothLogger.e(securityException, "SecurityException occurred when calling task callback in withBleRequirements")
                bluetoothRequirementEventFlow.emit(BluetoothRequirementError.PermissionNotGranted(CONNECT_PERMISSIONS))
            }
        }
    }
}
