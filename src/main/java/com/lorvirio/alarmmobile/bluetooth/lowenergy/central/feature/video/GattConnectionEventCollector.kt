/*
 * Forwards every GATT connection event collected from a flow straight to the provisioner's
 * handler, with no filtering or buffering of its own.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent

import kotlinx.coroutines.flow.FlowCollector

internal class GattConnectionEventCollector(private val impl: BleCameraWifiProvisionerImpl) : FlowCollector<BleGattConnectionEvent> {
    override suspend fun emit(value: BleGattConnectionEvent) {
        impl.handleGattConnectionEvent(value)
    }
}
