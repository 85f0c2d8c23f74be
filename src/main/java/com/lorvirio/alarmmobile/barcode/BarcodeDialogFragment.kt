package com.lorvirio.alarmmobile.barcode

import com.lorvirio.alarmmobile.core.dialog.BaseAlarmDialogFragment
import com.lorvirio.alarmmobile.core.dialog.DialogListener

/**
 * Dialog displayed to inform the user of an invalid barcode scan reading
 */
class BarcodeDialogFragment: BaseAlarmDialogFragment() {
    class Builder(listener: DialogListener, requestCode: Int, actionColor: Int, accentColor: Int)
        : BaseAlarmDialogFragment.Builder<Builder, BarcodeDialogFragment>(listener, requestCode, actionColor, accentColor) {

        /**
         * Supplies the concrete fragment type that the generic Builder, typed on
         * BarcodeDialogFragment, produces.
         */
        override fun createDialogFragment(): BarcodeDialogFragment {
            return BarcodeDialogFragment()
        }
    }
}
