package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

/**
 * Provides a hook into initiating startup procedures for hookup communication with the video device.
 */
interface BleCameraConnectionStateListener {

    /**
     * Called to change state of UI when device connecting to camera.
     */
    fun onConnectingToCamera()

    /**
     * Initiates startup procedures for video device connection.
     */
    fun onConnectedToCamera()

    /**
     * Called when we need to display authenticating view.
     */
    fun onAuthenticatingVideoDevice()

    /**
     * Called when the device is disconnected from the camera.
     */
    fun onDisconnectedFromCamera()
}
