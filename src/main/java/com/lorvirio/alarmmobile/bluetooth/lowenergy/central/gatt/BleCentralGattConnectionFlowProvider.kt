package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicEvent
import kotlinx.coroutines.flow.Flow

/**
 * This interface provides flows for observing GATT (Generic Attribute Profile) events and characteristic events.
 */
interface BleCentralGattConnectionFlowProvider {
    /**
     * A flow that emits events related to GATT characteristics.
     */
    val gattCharacteristicEventFlow: Flow<BleGattCharacteristicEvent>

    /**
     * A flow that emits events related to GATT connections.
     */
    val gattConnectionEventFlow: Flow<BleGattConnectionEvent>
}
