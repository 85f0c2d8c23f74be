/*
 * Maps a BLE camera version string to its set of feature names, read from the shared version map.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.strategy

import com.lorvirio.alarmmobile.bluetooth.common.versioning.VersionFeatureStrategy
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.BleCameraVersioningUtils

class BleVersionFeatureStrategy : VersionFeatureStrategy {

    override val versionMap: Map<String, Set<String>> = BleCameraVersioningUtils.BLE_VERSION_MAP

    override fun getFeaturesForVersion(version: String?): Set<String> = when {
        // An unknown version such as "7" gets the set of the highest key, here "3".
        version != null -> versionMap[version] ?: versionMap[getHighestVersion()]!!
        else -> versionMap["1"] ?: emptySet()
    }

    private fun getHighestVersion(): String {
        // Keys compare as integers, so "10" would rank above "9".
        return versionMap.keys.maxOf { it.toInt() }.toString()
    }

}
