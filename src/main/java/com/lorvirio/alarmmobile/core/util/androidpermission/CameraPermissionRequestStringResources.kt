package com.lorvirio.alarmmobile.core.util.androidpermission

import com.lorvirio.alarmmobile.core.R

/**
 * A class to define text that is set in a permission dialog.
 */
data class CameraPermissionRequestStringResources(
    val dialogMessageStringResId: Int,
    val dialogPositiveStringResId: Int,
    val dialogGoToSettingsStringResId: Int = R.string.go_to_settings,
    val dialogNegativeStringResId: Int = R.string.close,
)
