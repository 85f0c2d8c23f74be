/*
 * Gives the app's dialogs button colours from the current theme: the Builder resolves the theme's
 * accent colour and passes it as both button colours to the base builder, which builds a
 * MobileTechDialogFragment.
 */
package com.lorvirio.alarmmobile.android.mobiletech.dialog

import android.content.Context
import android.util.TypedValue
import com.afollestad.materialdialogs.R
import com.lorvirio.alarmmobile.core.dialog.BaseAlarmDialogFragment
import com.lorvirio.alarmmobile.core.dialog.DialogListener

/**
 * The app's dialogs, with both button colours taken from the theme's accent colour.
 */
class MobileTechDialogFragment : BaseAlarmDialogFragment() {
    class Builder(listener: DialogListener, requestCode: Int, context: Context) :
        BaseAlarmDialogFragment.Builder<Builder, MobileTechDialogFragment>(listener, requestCode, accentColor(context), accentColor(context)) {

        override fun createDialogFragment() = MobileTechDialogFragment()
    }

    private companion object {
        /**
         * If the theme lacks the attribute, resolveAttribute returns false and the colour falls
         * back to TypedValue's default data of 0.
         */
        fun accentColor(context: Context): Int =
            TypedValue().also { context.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data
    }
}
