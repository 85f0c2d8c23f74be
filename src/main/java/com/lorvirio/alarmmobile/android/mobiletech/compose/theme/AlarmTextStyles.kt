/*
 * Supplies Glance text styles for the theme; Body2 sets only a 14sp size and leaves every other
 * attribute at TextStyle defaults.
 */
package com.lorvirio.alarmmobile.android.mobiletech.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.TextStyle

object AlarmTextStyles {
    val Body2: TextStyle
        /**
         * The getter builds a new TextStyle on each read and can only be read from composable
         * code.
         */
        @Composable
        get() {
            return TextStyle(fontSize = 14.sp)
        }
}
