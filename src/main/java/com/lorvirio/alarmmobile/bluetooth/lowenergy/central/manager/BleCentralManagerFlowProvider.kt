package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorProvider
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionFlowProvider
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerFlowProvider

/**
 * Flow representing by [BleCentralManager] and its important properties.
 *
 */
interface BleCentralManagerFlowProvider
    : BleCentralScannerFlowProvider, BleCentralGattConnectionFlowProvider, BluetoothRequirementErrorProvider
