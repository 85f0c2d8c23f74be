/*
 * Lifecycle stages of a GATT connection, kept as a single current value.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt

enum class BleGattConnectionState {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    DISCONNECTING,
}
