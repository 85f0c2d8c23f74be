/*
 * Defines a permission dialog that adds no behavior to its base dialog and is built through the
 * nested Builder, which forwards the listener, request code and colors.
 */
package com.lorvirio.alarmmobile.core.util.androidpermission

import com.lorvirio.alarmmobile.core.dialog.BaseAlarmDialogFragment
import com.lorvirio.alarmmobile.core.dialog.DialogListener

/**
 * A [BaseAlarmDialogFragment] for Android permission dialogs, created through [Builder].
 */
class AndroidPermissionDialogFragment : BaseAlarmDialogFragment() {

    class Builder(
        listener: DialogListener,
        requestCode: Int,
        actionColor: Int,
        accentColor: Int,
    ) : BaseAlarmDialogFragment.Builder<Builder, AndroidPermissionDialogFragment>(
        listener,
        requestCode,
        actionColor,
        accentColor,
    ) {
        /**
         * Returns a fresh instance of this dialog type as the base builder's factory result.
         */
        override fun createDialogFragment() = AndroidPermissionDialogFragment()
    }
}
