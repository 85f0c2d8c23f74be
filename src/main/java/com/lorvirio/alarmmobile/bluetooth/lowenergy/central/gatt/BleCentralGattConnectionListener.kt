package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerListener

/**
 * Receives the GATT connection callbacks in addition to the scanner and Bluetooth requirement
 * error callbacks it inherits, so one listener can follow a device from scanning through
 * connection, service discovery and disconnection.
 */
interface BleCentralGattConnectionListener : BluetoothRequirementErrorListener,
    BleCentralScannerListener {

    /**
     * Called when the device is connected to the Bluetooth GATT server.
     */
    fun onBluetoothGattConnected()

    /**
     * Called when the device disconnects from the Bluetooth GATT server because Bluetooth was disabled.
     */
    fun onBluetoothGattDisconnectFromBluetoothDisabled()

    /**
     * Called when the device disconnects from the Bluetooth GATT server.
     */
    fun onBluetoothGattDisconnected()

    /**
     * Called when an error occurs with the Bluetooth GATT server.
     *
     * @param errorStatusCode The status code of the error.
     */
    fun onBluetoothGattError(errorStatusCode: Int)

    /**
     * Called when the device is connecting to the Bluetooth GATT server.
     */
    fun onConnectingToBluetoothGatt()

    /**
     * Called when Bluetooth GATT services have been discovered
     */
    fun onBluetoothGattServicesDiscovered()
}
