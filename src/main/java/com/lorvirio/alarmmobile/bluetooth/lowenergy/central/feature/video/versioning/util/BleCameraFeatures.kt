/*
 * Names camera features, whose name strings fill the version feature sets.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util

enum class BleCameraFeatures {
    AUTHENTICATION
}
