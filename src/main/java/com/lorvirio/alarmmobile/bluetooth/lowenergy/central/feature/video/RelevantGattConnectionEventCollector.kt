package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the GATT connection events that are in the provisioner's set of relevant events.
 */
internal class RelevantGattConnectionEventCollector(private val collector: FlowCollector<BleGattConnectionEvent>, private val impl: BleCameraWifiProvisionerImpl) : FlowCollector<BleGattConnectionEvent> {
    override suspend fun emit(value: BleGattConnectionEvent) {
        // Events outside the set are dropped silently. The set is read on every emit, so changes
        // to it apply to later events.
        if (impl.relevantGattConnectionEvents.contains(value)) {
            collector.emit(value)
        }
    }
}
