package com.lorvirio.alarmmobile.android.mobiletech.ble.data

/**
 * Holds the info needed to build a Result object for a FlexIO BLE sub action request.
 */
data class FlexIoScanResult (

    /** True when successful. */
    val successful: Boolean,

)
