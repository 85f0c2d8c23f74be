/*
 * Callback contract for characteristic failures on a central GATT connection: a missing
 * characteristic reports its UUID, and a failed operation reports a status code.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionListener
import java.util.UUID

interface BleCentralGattCharacteristicListener : BleCentralGattConnectionListener {
    fun onBluetoothGattCharacteristicDoesNotExist(characteristicUuid: UUID)
    fun onBluetoothGattCharacteristicOperationError(errorStatusCode: Int)
}
