package com.lorvirio.alarmmobile.core.dialog;

import android.content.Intent;

/**
 * Receives the result of a {@link BaseAlarmDialogFragment}; the tag tells the result handler which listener owns the dialog.
 */
public interface DialogListener {
    void onDialogFinished(int requestCode, int resultCode, Intent data);

    String getListenerTag();
}
