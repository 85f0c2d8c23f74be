package com.lorvirio.alarmmobile.android.mobiletech.compose.theme

import androidx.compose.ui.graphics.Color
import androidx.glance.color.ColorProvider

/**
 * Each provider picks its day or night color from the current system night mode.
 */
object AlarmGlanceColorScheme {
    val gray60 = ColorProvider(
        day = Color(0xFF767676),
        night = Color(0xFFA7A7AA)
    )

    // Dark gray in light mode, light gray in dark mode
    val gray80 = ColorProvider(
        day = Color(0xFF333333),
        night = Color(0xFFDDDDDE),
    )
    // Primary text color
    val textPrimary = gray80
}
