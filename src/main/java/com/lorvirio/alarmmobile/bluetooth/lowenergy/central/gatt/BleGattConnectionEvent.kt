/*
 * Connection lifecycle events sent to observers, as singleton objects plus one error case that
 * carries a status code.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

sealed class BleGattConnectionEvent {
    /**
     * Only Connecting is a data object, so only it gets a generated readable toString.
     */
    data object Connecting : BleGattConnectionEvent()
    object BleGattConnected : BleGattConnectionEvent()
    object BleGattServicesDiscovered : BleGattConnectionEvent()
    object BleGattDisconnected : BleGattConnectionEvent()
    object BleGattDisconnectFromBluetoothDisabled : BleGattConnectionEvent()

    /**
     * @param errorStatusCode The status code of the error.
     */
    class BleGattError(val errorStatusCode: Int) : BleGattConnectionEvent()
}
