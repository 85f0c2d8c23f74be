@file:JvmName("ScanFilterBuilderKt")

package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import android.bluetooth.le.ScanFilter

/**
 * Properties the block leaves unset stay null and are left out of the resulting filter.
 */
fun scanFilter(block: ScanFilterBuilder.() -> Unit): ScanFilter {
    return ScanFilterBuilder().apply(block).build()
}
