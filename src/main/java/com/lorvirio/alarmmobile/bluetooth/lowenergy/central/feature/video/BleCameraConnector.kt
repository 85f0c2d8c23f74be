package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import kotlinx.coroutines.flow.Flow

/**
 * Exposes new password and new connection states to UI.
 */
interface BleCameraConnector {

    /**
     * Exposes new password when a password is received.
     */
    val cameraBleTokenFlow: Flow<String>

    /**
     * Exposes connection state flow.
     */
    val cameraConnectionStateFlow: Flow<BleCameraConnectionStateEvent>

    /**
     * Exposes the current connection state.
     */
    val cameraConnectionState: BleCameraConnectionStateEvent

    /**
     * Callback for when new password is received when connecting to a device.
     */
    fun onBlePasswordReceived(blePassword: String)
}
