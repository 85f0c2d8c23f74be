package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScanner

/**
 * A wrapper interface for BLE central functionality mainly for scanner and GATT connection functionality.
 * This is to simplify combine the functionalities into one and could be register into.
 *
 */
interface BleCentralManager  : BleCentralScanner, BleCentralGattConnection, BleCentralManagerStateHolder,
    BleCentralManagerFlowProvider {

    /**
     * Register a listener inatances
     */
    fun registerListener(listener: BleCentralManagerListeners)

    /**
     * Unregister a listener instance
     */
    fun unregisterListener(listener: BleCentralManagerListeners)
}
