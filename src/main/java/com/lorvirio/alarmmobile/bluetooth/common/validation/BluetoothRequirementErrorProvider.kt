package com.lorvirio.alarmmobile.bluetooth.common.validation

import kotlinx.coroutines.flow.Flow

/**
 * Provides access to requirement errors for other classes.
 *
 * Allows for easy provision of requirements to the list of (potential)
 * supporters of [BluetoothRequirementErrorListener], without having to
 * overload each with the list.
 */
interface BluetoothRequirementErrorProvider {
    /**
     * Emits only errors. A met requirement produces no event.
     */
    val bluetoothRequirementEventFlow: Flow<BluetoothRequirementError>
}
