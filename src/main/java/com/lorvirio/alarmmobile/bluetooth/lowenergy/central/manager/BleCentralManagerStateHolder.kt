package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionStateHolder
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerStateHolder

/**
 * An interface to be implemented to represent the state of the full BLE central manager instance.
 *
 */
interface BleCentralManagerStateHolder : BleCentralScannerStateHolder, BleCentralGattConnectionStateHolder
