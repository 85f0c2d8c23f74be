/*
 * Sealed characteristic failure events: a missing characteristic identified by UUID, or a failed
 * operation with its status code.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

import java.util.UUID

sealed class BleGattCharacteristicEvent {
    class CharacteristicDoesNotExist(val characteristicUuid : UUID) : BleGattCharacteristicEvent()
    class CharacteristicOperationError(val errorStatusCode: Int) : BleGattCharacteristicEvent()
}
