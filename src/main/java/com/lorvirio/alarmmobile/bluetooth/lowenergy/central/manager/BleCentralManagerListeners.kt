/*
 * Bundles up to four optional listener slots for the central manager. Each public constructor
 * takes one listener object and puts it in every slot its type fits, so one implementation
 * receives requirement-error, scanner, connection and, where it qualifies, characteristic
 * callbacks. Equality and hashing go by the four slots, so two wrappers around the same listener
 * count as equal.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementErrorListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleCentralGattCharacteristicListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerListener

class BleCentralManagerListeners private constructor(
    val bluetoothRequirementErrorListener: BluetoothRequirementErrorListener? = null,
    val bleCentralScannerListener: BleCentralScannerListener? = null,
    val bleCentralGattConnectionListener: BleCentralGattConnectionListener? = null,
    val bleCentralGattCharacteristicListener: BleCentralGattCharacteristicListener? = null) {

    /**
     * One object fills all four slots, which compiles only because a characteristic listener is
     * also a connection, scanner and requirement-error listener.
     */
    constructor(listener: BleCentralGattCharacteristicListener? = null) : this(
        bluetoothRequirementErrorListener = listener,
        bleCentralScannerListener = listener,
        bleCentralGattConnectionListener = listener,
        bleCentralGattCharacteristicListener = listener
    )

    /**
     * Leaves the characteristic slot null; an argument typed as a characteristic listener picks
     * the constructor above, since Kotlin chooses the most specific overload.
     */
    constructor(listener: BleCentralGattConnectionListener? = null) : this(
        bluetoothRequirementErrorListener = listener,
        bleCentralScannerListener = listener,
        bleCentralGattConnectionListener = listener
    )

    /**
     * Fills only the requirement-error and scanner slots.
     */
    constructor(listener: BleCentralScannerListener? = null) : this(
        bluetoothRequirementErrorListener = listener,
        bleCentralScannerListener = listener
    )

    /**
     * Compares slot by slot using each listener's own equals, so a new wrapper around an already
     * wrapped listener matches the earlier one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleCentralManagerListeners

        if (bluetoothRequirementErrorListener != other.bluetoothRequirementErrorListener) return false
        if (bleCentralScannerListener != other.bleCentralScannerListener) return false
        if (bleCentralGattConnectionListener != other.bleCentralGattConnectionListener) return false
        if (bleCentralGattCharacteristicListener != other.bleCentralGattCharacteristicListener) return false

        return true
    }

    /**
     * Combines the slot hashes with factor 31, counting null as 0, which keeps it consistent with
     * equals; all four slots null gives 0.
     */
    override fun hashCode(): Int {
        var result = bluetoothRequirementErrorListener?.hashCode() ?: 0
        result = 31 * result + (bleCentralScannerListener?.hashCode() ?: 0)
        result = 31 * result + (bleCentralGattConnectionListener?.hashCode() ?: 0)
        result = 31 * result + (bleCentralGattCharacteristicListener?.hashCode() ?: 0)
        return result
    }
}
