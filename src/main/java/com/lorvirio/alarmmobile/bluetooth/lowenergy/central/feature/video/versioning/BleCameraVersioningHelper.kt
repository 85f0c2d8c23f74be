/*
 * Exposes a single yes-or-no check for authentication support.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning

interface BleCameraVersioningHelper {
    fun isAuthSupported(): Boolean
}
