/*
 * Combines a BLE scanner and a GATT connection into one manager, exposing their members directly
 * through interface delegation. When constructed, it starts collecting four event flows (scan,
 * GATT connection, GATT characteristic and Bluetooth requirement errors) in the supplied coroutine
 * scope. Each event is dispatched to every registered listener bundle, using the listener field in
 * that bundle that matches the event's category. A device-found event flagged for auto-connect
 * also starts a GATT connection before listeners are told about the device. Callers obtain one
 * shared instance through getInstance, which uses double-checked locking; resetInstance drops it.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

import android.content.Context

import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementError
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleCentralGattCharacteristicListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScanner
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleScanEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * @see [BleCentralManager]
 */
internal class BleCentralManagerImpl private constructor(
    private val coroutineScope: CoroutineScope,

    private val bleCentralScanner: BleCentralScanner,
    private val bleCentralGattConnection: BleCentralGattConnection,
): BleCentralManager, BleCentralScanner by bleCentralScanner, BleCentralGattConnection by bleCentralGattConnection {

    /**
     * Merged flow emits requirement errors from the scanner and the GATT connection as each
     * arrives, with no ordering between the two sources, so listeners cannot tell which component
     * raised an error.
     */
    override val bluetoothRequirementEventFlow: Flow<BluetoothRequirementError> =
        merge(
            bleCentralScanner.bluetoothRequirementEventFlow,
            bleCentralGattConnection.bluetoothRequirementEventFlow)

    /**
     * Plain list in registration order, which is also dispatch order; the same bundle added twice
     * receives every event twice, and remove drops only the first matching entry.
     */
    private val managerListeners: MutableList<BleCentralManagerListeners> = mutableListOf()

    /**
     * Runs after the property initializers above, so bluetoothRequirementEventFlow and
     * managerListeners already exist when the collectors start; moving either declaration below
     * this block would make it null here.
     */
    init {
        subscribeToScanEvents()
        subscribeToGattConnectionEvents()
        subscribeToGattCharacteristicEvents()
        subscribeToRequirementErrors()
    }

    private fun subscribeToScanEvents() {
        // scanEventFlow is delegated to bleCentralScanner; launchIn starts a coroutine that
        // collects until coroutineScope is cancelled, and no Job is kept to stop it separately.
        scanEventFlow
            .onEach(::handleScanEvent)
            .launchIn(scope = coroutineScope)
    }

    private fun subscribeToGattConnectionEvents() {
        gattConnectionEventFlow
            .onEach(::handleGattConnectionEvent)
            .launchIn(scope = coroutineScope)
    }

    private fun subscribeToGattCharacteristicEvents() {
        gattCharacteristicEventFlow
            .onEach(::handleGattCharacteristicEvent)
            .launchIn(scope = coroutineScope)
    }

    private fun subscribeToRequirementErrors() {
        bluetoothRequirementEventFlow
            .onEach(::handleBluetoothRequirementError)
            .launchIn(scope = coroutineScope)
    }

    private fun handleScanEvent(event: BleScanEvent) {
        when (event) {
            is BleScanEvent.DeviceFound -> {
                // Auto-connect is started before listeners are notified, so a listener reacting to
                // the found device may already see connection events following.
                handleDeviceFoundFromScanning(event)
                managerListeners.onListenerEvent<BleCentralScannerListener> {
                    it.onDeviceFoundFromScanning(event.result)
                }
            }

            is BleScanEvent.DeviceListFound -> {
                managerListeners.onListenerEvent<BleCentralScannerListener> {
                    it.onDeviceListFoundFromScanning(event.resultList)
                }
            }

            is BleScanEvent.ScanFailed -> {
                managerListeners.onListenerEvent<BleCentralScannerListener> {
                    it.onScanFailed(event.scanErrorCode)
                }
            }

            BleScanEvent.ScanTimedOutWithNoResults -> {
                managerListeners.onListenerEvent<BleCentralScannerListener> {
                    it.onScanTimedOut()
                }
            }

            BleScanEvent.ScanStoppedFromBluetoothDisabled -> {
                managerListeners.onListenerEvent<BleCentralScannerListener> {
                    it.onScanStoppedFromBluetoothDisabled()
                }
            }
        }
    }

    private fun handleDeviceFoundFromScanning(event: BleScanEvent.DeviceFound) {
        if (event.shouldAutoConnectToGatt) {
            AlarmBluetoothLogger.d("Found device, automatically connecting to the Bluetooth GATT, " +
                    "name : ${event.result.scanRecord?.deviceName}, " +
                    "address: ${event.result.device.address}")
            // The log reads scanRecord?.deviceName, so a result without a scan record logs "null"
            // for the name; connectToGatt is the delegated BleCentralGattConnection call.
            connectToGatt(bluetoothDevice = event.result.device, autoConnect = false)
        }
    }

    private fun handleGattConnectionEvent(event: BleGattConnectionEvent) {
        when (event) {
            BleGattConnectionEvent.Connecting -> {
                managerListeners.onListenerEvent<BleCentralGattConnectionListener> {
                    it.onConnectingToBluetoothGatt()
                }
            }

            BleGattConnectionEvent.BleGattConnected -> {
                managerListeners.onListenerEvent<BleCentralGattConnectionListener> {
                    it.onBluetoothGattConnected()
                }
            }

            BleGattConnectionEvent.BleGattDisconnected -> {
                managerListeners.onListenerEvent<BleCentralGattConnectionListener> {
                    it.onBluetoothGattDisconnected()
                }
            }

            BleGattConnectionEvent.BleGattServicesDiscovered -> {
                managerListeners.onListenerEvent<BleCentralGattConnectionListener> {
                    it.onBluetoothGattServicesDiscovered()
                }
            }

            is BleGattConnectionEvent.BleGattError -> {
                managerListeners.onListenerEvent<BleCentralGattConnectionListener> {
                    it.onBluetoothGattError(event.errorStatusCode)
                }
            }

            BleGattConnectionEvent.BleGattDisconnectFromBluetoothDisabled -> {
                managerListeners.onListenerEvent<BleCentralGattConnectionListener> {
                    it.onBluetoothGattDisconnectFromBluetoothDisabled()
                }
            }
        }
    }

    /**
     * Only the two characteristic event types are forwarded; both go to the bundle's
     * characteristic listener.
     */
    private fun handleGattCharacteristicEvent(event: BleGattCharacteristicEvent) {
        when (event) {
            is BleGattCharacteristicEvent.CharacteristicDoesNotExist -> {
                managerListeners.onListenerEvent<BleCentralGattCharacteristicListener> {
                    it.onBluetoothGattCharacteristicDoesNotExist(event.characteristicUuid)
                }
            }

            is BleGattCharacteristicEvent.CharacteristicOperationError -> {
                managerListeners.onListenerEvent<BleCentralGattCharacteristicListener> {
                    it.onBluetoothGattCharacteristicOperationError(event.errorStatusCode)
                }
            }
        }
    }

    /**
     * Permission errors carry the permissions list through to the listener; the other two cases
     * carry no data.
     */
    private fun handleBluetoothRequirementError(requirementError: BluetoothRequirementError) {
        when (requirementError) {
            is BluetoothRequirementError.PermissionNotGranted -> {
                managerListeners.onListenerEvent<BluetoothRequirementErrorListener> {
                    it.onBluetoothPermissionNotGranted(requirementError.permissions)
                }
            }

            BluetoothRequirementError.DeviceNotSupported -> {
                managerListeners.onListenerEvent<BluetoothRequirementErrorListener> {
                    it.onBluetoothNotSupported()
                }
            }

            BluetoothRequirementError.BluetoothNotEnabled -> {
                managerListeners.onListenerEvent<BluetoothRequirementErrorListener> {
                    it.onBluetoothNotEnabled()
                }
            }
        }
    }

    /**
     * No duplicate check, so registering one bundle twice doubles its callbacks.
     */
    override fun registerListener(listener: BleCentralManagerListeners) {
        managerListeners.add(listener)
    }

    override fun unregisterListener(listener: BleCentralManagerListeners) {
        managerListeners.remove(listener)
    }

    /**
     * Reified inline type lets getListenerOfType read T's class at runtime; bundles whose matching
     * field is null are skipped, so a bundle can subscribe to only some categories.
     */
    private inline fun <reified T : Any> List<BleCentralManagerListeners>.onListenerEvent(
        task : (T) -> Unit
    ) {
        this.forEach { listeners ->
            listeners.getListenerOfType<T>()?.let { task(it) }
        }
    }

    /**
     * Matches the exact KClass, so T must be one of the four listener interfaces named here; for
     * example, onListenerEvent<BleCentralScannerListener> returns bleCentralScannerListener, while
     * any other type, including a subtype, falls to null.
     */
    private inline fun <reified T : Any> BleCentralManagerListeners.getListenerOfType(): T? {
        return when (T::class) {
            BleCentralScannerListener::class -> bleCentralScannerListener
            BleCentralGattConnectionListener::class -> bleCentralGattConnectionListener
            BleCentralGattCharacteristicListener::class -> bleCentralGattCharacteristicListener
            BluetoothRequirementErrorListener::class -> bluetoothRequirementErrorListener
            else -> null
        } as? T
    }

    companion object {
        const val ALARM_MANUFACTURER_ID = 0x06C1

        /**
         * Volatile makes the write inside the synchronized block visible to threads doing the
         * unlocked first null check in getInstance.
         */
        @Volatile
        private var INSTANCE: BleCentralManager? = null

        // Call this function to reset the singleton instance
        fun resetInstance() {
            // Only clears the reference; the previous instance's collectors keep running in its
            // scope unless that scope is cancelled, and the next getInstance builds a new instance
            // with fresh subscriptions.
            INSTANCE = null
        }

        /**
         * JvmOverloads generates Java overloads for the defaulted parameters. Defaults are
         * evaluated on every call, so a new MainScope and dependency provider are created even
         * when an instance already exists. After the first call, the context, scope and provider
         * passed in later calls are ignored.
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance(
            context: Context,
            coroutineScope: CoroutineScope = MainScope(),
            dependencyProvider: BleCentralManagerDependencyProvider = BleCentralManagerDependencyProvider(
                context = context,
                coroutineScope = coroutineScope
            ),
        ): BleCentralManager {
            // Double-checked locking: the outer check avoids locking once the instance is set, and
            // the inner check stops two threads that both saw null from building two managers.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BleCentralManagerImpl(
                    coroutineScope,
                    dependencyProvider.provideBleCentralScanner(),
                    dependencyProvider.provideBleCentralGattConnection()
                ).also { INSTANCE = it }
            }
        }
    }
}
