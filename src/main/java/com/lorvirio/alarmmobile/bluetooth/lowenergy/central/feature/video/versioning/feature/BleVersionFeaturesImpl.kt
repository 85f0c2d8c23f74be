/*
 * Decides feature support from a device's module and firmware version strings. The lower of the
 * two major versions is computed once at construction. Each query passes it to the injected
 * strategy and searches the returned feature set for the requested name.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.feature

import com.lorvirio.alarmmobile.bluetooth.common.versioning.SemanticVersion
import com.lorvirio.alarmmobile.bluetooth.common.versioning.VersionFeatureStrategy
import com.lorvirio.alarmmobile.bluetooth.common.versioning.VersionFeatures
import com.lorvirio.alarmmobile.bluetooth.common.versioning.hasFeature

class BleVersionFeaturesImpl(
    moduleVersion: String,
    firmwareVersion: String,
    private val versionFeatureStrategy: VersionFeatureStrategy,
) : VersionFeatures {
    /**
     * Computed once and reused by every query; when it is null, the strategy still receives null.
     */
    private val majorVersion: String? = getMajorVersionOrNull(moduleVersion, firmwareVersion)

    override fun isFeatureSupported(feature: String): Boolean =
        versionFeatureStrategy.getFeaturesForVersion(majorVersion).hasFeature(feature)

    // The lower of the two major versions, or null if either one has none.
    private fun getMajorVersionOrNull(
        moduleVersion: String,
        firmwareVersion: String,
    ): String? {
        val moduleVersionMajor =
            SemanticVersion(
                moduleVersion,
            ).major?.toInt()

        val firmwareVersionMajor =
            SemanticVersion(
                firmwareVersion,
            ).major?.toInt()

        // The majors are compared as integers, so 10 ranks above 9, unlike a text comparison; for
        // example, majors 3 and 2 give "2". The result is turned back into a String because that
        // is what the strategy receives.
        return if (moduleVersionMajor != null && firmwareVersionMajor != null) {
            minOf(moduleVersionMajor, firmwareVersionMajor).toString()
        } else {
            null
        }
    }
}
