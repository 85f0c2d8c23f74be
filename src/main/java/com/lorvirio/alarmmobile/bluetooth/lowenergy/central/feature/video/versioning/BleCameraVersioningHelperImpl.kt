/*
 * Answers the authentication check by asking the injected VersionFeatures whether the feature
 * named AUTHENTICATION is supported.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning

import com.lorvirio.alarmmobile.bluetooth.common.versioning.VersionFeatures

class BleCameraVersioningHelperImpl(
    private val bleVersionFeatures: VersionFeatures,
) : BleCameraVersioningHelper {
    private val authFeature = "AUTHENTICATION"

    override fun isAuthSupported(): Boolean {
        return bleVersionFeatures.isFeatureSupported(authFeature)
    }
}
