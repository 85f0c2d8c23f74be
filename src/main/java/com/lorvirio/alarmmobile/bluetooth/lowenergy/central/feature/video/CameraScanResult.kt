/*
 * Holds one discovered camera's name, MAC and signal strength, and is parcelable so it can be
 * passed between Android components.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class CameraScanResult(
    val cameraName: String,
    val cameraMac: String,
    val rssi: Int = 0
): Parcelable, Comparable<CameraScanResult> {
    /**
     * Sorts by descending RSSI, so a camera at -40 comes before one at -70.
     */
    override fun compareTo(other: CameraScanResult): Int = compareByDescending(CameraScanResult::rssi)
        .compare(this, other)

    /**
     * Equality and the hash use only the name and MAC, so the same camera reported with a
     * different RSSI counts as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CameraScanResult

        if (cameraName != other.cameraName) return false
        if (cameraMac != other.cameraMac) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cameraName.hashCode()
        result = 31 * result + cameraMac.hashCode()
        return result
    }

    override fun toString(): String {
        return "CameraScanEntry(cameraName=$cameraName, cameraMac=$cameraMac), rssi=$rssi"
    }
}
