package com.lorvirio.alarmmobile.bluetooth.common.versioning

/**
 * Used for retrieving features for a specified device
 */
interface VersionFeatures {

    /**
     * Checks if the given [feature] is supported on this version
     */
    fun isFeatureSupported(feature: String): Boolean
}
