package com.lorvirio.alarmmobile.bluetooth.common.versioning

/**
 * Defines a strategy for mapping the version to features and the logic to retrieve those features.
 */
interface VersionFeatureStrategy {
    /**
     * A map between the version of the module or camera firmware to the set of features available
     * on that version.
     */
    val versionMap: Map<String, Set<String>>
    /**
     * Returns the feature set for the given version. What an unlisted version yields is left to
     * each implementation.
     */
    fun getFeaturesForVersion(version: String?): Set<String>
}

/**
 * Helper function for readability, allows you to check for a feature from a set of features without
 * calling `contains`.
 */
fun Set<String>.hasFeature(feature: String) = this.contains(feature)
