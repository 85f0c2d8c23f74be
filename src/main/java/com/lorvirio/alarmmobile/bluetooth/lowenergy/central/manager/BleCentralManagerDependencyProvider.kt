/*
 * Builds the concrete scanner and GATT connection for a BLE central from the given context and
 * coroutine scope. One validator is created per provider and passed to every scanner and
 * connection it builds, while each provide call returns a new object.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

import android.content.Context
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProvider
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProviderImpl
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothStateProviderImpl
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidator
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidatorImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScanner
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Provides concrete [BleCentralScanner] and [BleCentralGattConnection] instances
 * that share the same Bluetooth validator.
 *
 */
class BleCentralManagerDependencyProvider(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Adapter source held as an object reference; only the scanner is handed an adapter.
     */
    private val adapterProvider: BluetoothAdapterProvider = BluetoothAdapterProviderImpl
    private val bluetoothValidator: BluetoothValidator = BluetoothValidatorImpl(context)

    fun provideBleCentralScanner(): BleCentralScanner {
        // The !! throws NullPointerException when the provider returns no adapter, so this call
        // fails instead of building a scanner.
        return BleCentralScannerImpl(context, adapterProvider.getBluetoothAdapter(context)!!, coroutineScope, bluetoothValidator, BluetoothStateProviderImpl)
    }

    fun provideBleCentralGattConnection(): BleCentralGattConnection {
        // The connection gets no adapter, only the shared validator and the state provider object.
        return BleCentralGattConnectionImpl(context, coroutineScope, bluetoothValidator, BluetoothStateProviderImpl)
    }

}
