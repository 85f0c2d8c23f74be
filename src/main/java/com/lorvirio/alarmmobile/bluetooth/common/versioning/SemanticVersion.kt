package com.lorvirio.alarmmobile.bluetooth.common.versioning

/**
 * Helper class for parsing a version number, conforming to the X.Y or X.Y.Z pattern where X, Y, Z are
 * non-negative integers.
 */
class SemanticVersion(version: String) {
    val major: String?
    val minor: String?
    val patch: String?

    private val versionRegEx = VERSION_PATTERN.toRegex()

    /**
     * versionRegEx is declared above this block so it is already initialised when the block runs;
     * property initialisers and init blocks run in source order.
     */
    init {
        if (version.isValidVersion()) {
            val versionParts = version.split(VERSION_SEPARATOR)
            major = versionParts.getOrNull(0)
            minor = versionParts.getOrNull(1)
            // Null for an X.Y version, e.g. "1.2" gives major "1", minor "2". Any string failing
            // the pattern leaves all three null.
            patch = versionParts.getOrNull(2)
        } else {
            major = null
            minor = null
            patch = null
        }
    }

    private fun String.isValidVersion(): Boolean = versionRegEx.matches(this)

    companion object {
        private const val VERSION_SEPARATOR = "."
        private const val VERSION_PATTERN = "^\\d+\\.\\d+(\\.\\d+)?$"

        const val MAJOR_VERSION_1 = "1"
        const val MAJOR_VERSION_2 = "2"
        const val MAJOR_VERSION_3 = "3"
    }
}
