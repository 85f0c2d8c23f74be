/*
 * Exposes Glance's medium font weight under a theme-level name.
 */
package com.lorvirio.alarmmobile.android.mobiletech.compose.theme

import androidx.glance.text.FontWeight

object AlarmFontWeight {
    val Medium = FontWeight.Medium
}
