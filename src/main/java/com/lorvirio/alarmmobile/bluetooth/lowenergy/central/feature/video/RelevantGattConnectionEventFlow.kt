/*
 * Wraps an upstream flow of GATT connection events so that its collectors see only the events in
 * the provisioner's relevant set.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RelevantGattConnectionEventFlow(private val upstream: Flow<BleGattConnectionEvent>, private val impl: BleCameraWifiProvisionerImpl) : Flow<BleGattConnectionEvent> {
    override suspend fun collect(collector: FlowCollector<BleGattConnectionEvent>) {
        // The relevant set is read from the provisioner for each event rather than captured once
        // when collection starts.
        upstream.collect(RelevantGattConnectionEventCollector(collector, impl))
    }
}
