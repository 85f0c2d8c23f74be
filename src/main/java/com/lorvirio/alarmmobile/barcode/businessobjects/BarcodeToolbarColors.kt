/*
 * Holds day and night toolbar icon tint and background colors; @Parcelize generates the Parcelable
 * code, so the object can travel in a Bundle.
 */
package com.lorvirio.alarmmobile.barcode.businessobjects

import android.os.Parcelable
import androidx.annotation.ColorInt
import kotlinx.parcelize.Parcelize

@Parcelize
data class BarcodeToolbarColors(
    @ColorInt val toolbarIconTintDay: Int,
    @ColorInt val toolbarIconTintNight: Int,
    @ColorInt val toolbarBackgroundColorDay: Int,
    @ColorInt val toolbarBackgroundColorNight: Int,
) : Parcelable
