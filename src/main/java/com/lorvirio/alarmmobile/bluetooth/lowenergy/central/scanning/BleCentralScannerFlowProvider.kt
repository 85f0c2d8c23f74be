/*
 * Exposes scan outcomes as a stream of BleScanEvent values.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning

import kotlinx.coroutines.flow.Flow

interface BleCentralScannerFlowProvider {
    val scanEventFlow: Flow<BleScanEvent>
}
