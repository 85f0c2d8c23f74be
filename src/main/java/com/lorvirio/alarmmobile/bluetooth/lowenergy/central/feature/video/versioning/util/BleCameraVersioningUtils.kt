/*
 * Holds the process-wide module version and the per-version feature sets that
 * BleVersionFeatureStrategy uses as its map.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util

object BleCameraVersioningUtils {

    const val DEFAULT_MODULE_VERSION = "3.0.0"

    private const val MIN_SUPPORTED_MODULE_VERSION = "1.0.0"
    var MODULE_VERSION: String = DEFAULT_MODULE_VERSION
        private set

    /**
     * A firmware version equal to the faulty one yields the fallback version, and any other yields
     * the default; if either constraint value is missing, the result is "1.0.0". For example, with
     * the V730 constraints, firmware "2.0.0" gives "1.0.0".
     */
    fun updateModuleVersionIfRequired(firmwareGattVersion: String, faultyFirmwareVersion: String?, fallbackModuleVersion: String?) {
        MODULE_VERSION = if (faultyFirmwareVersion != null && fallbackModuleVersion != null) {
            if (firmwareGattVersion == faultyFirmwareVersion) fallbackModuleVersion else DEFAULT_MODULE_VERSION
        } else MIN_SUPPORTED_MODULE_VERSION
    }

    fun setDefaultModuleVersion() {
        MODULE_VERSION = DEFAULT_MODULE_VERSION
    }

    private val VERSION_ONE_FEATURES = setOf<String>()
    /**
     * Version two adds only AUTHENTICATION, and version three reuses the same set.
     */
    private val VERSION_TWO_FEATURES = VERSION_ONE_FEATURES.plus(BleCameraFeatures.AUTHENTICATION.name)
    private val VERSION_THREE_FEATURES = VERSION_TWO_FEATURES

    val BLE_VERSION_MAP = mapOf(
        "1" to VERSION_ONE_FEATURES,
        "2" to VERSION_THREE_FEATURES,
        "3" to VERSION_THREE_FEATURES
    )
}
