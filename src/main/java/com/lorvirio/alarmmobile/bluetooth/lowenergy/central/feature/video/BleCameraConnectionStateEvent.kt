package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

/**
 * Encapsulates different possible states for a connected video device.
 */
sealed class BleCameraConnectionStateEvent {
    /**
     * Device is not connected.
     */
    data object NotConnected: BleCameraConnectionStateEvent()

    /**
     * Device is connecting to camera.
     */
    data object ConnectingToCamera: BleCameraConnectionStateEvent()

    /**
     * Device is connected to camera.
     */
    data object Connected: BleCameraConnectionStateEvent()

    /**
     * Device is attempting to authenticate the video device.
     */
    data object AuthenticatingDevice: BleCameraConnectionStateEvent()
}
