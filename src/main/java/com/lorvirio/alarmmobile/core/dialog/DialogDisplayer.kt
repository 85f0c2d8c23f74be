/*
 * Abstraction for anything that can show a DialogFragment.
 */
package com.lorvirio.alarmmobile.core.dialog

import androidx.fragment.app.DialogFragment

interface DialogDisplayer {
    fun showFragmentDialog(dialog: DialogFragment)
}
