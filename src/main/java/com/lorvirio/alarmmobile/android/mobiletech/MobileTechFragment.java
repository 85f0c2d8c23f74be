package com.lorvirio.alarmmobile.android.mobiletech;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorvirio.alarmmobile.core.dialog.DialogListener;

public class MobileTechFragment extends Fragment implements DialogListener {

    protected MobileTech getApplication() {
        return (MobileTech) getActivity().getApplication();
    }

    protected MainActivity getMainActivity() { return (MainActivity) getActivity(); }

    protected boolean isActiveFragment() {
        // a fragment could be added to the activity and not be the active displayed fragment so double check
        try {
            // test if active
            return isAdded() && this.equals(getMainActivity().getActiveContentFragment());
        } catch (Exception ignored) {
            // Any exception, such as a failed cast to MainActivity, counts as inactive.
            return false;
        }
    }

    protected void showFragmentDialog(DialogFragment dialogFragment, boolean cancelable) {
        if (isActiveFragment()) {
            getMainActivity().showFragmentDialog(dialogFragment, cancelable);
        }
    }

    protected void runOnUiThread(Runnable r) {
        // Runnables for an inactive fragment are dropped, not queued.
        if (isActiveFragment()) {
            requireActivity().runOnUiThread(r);
        }
    }

    protected void showCompatSnackBar(String snackText) {
        // When isVersionAtLeast12 is false, a long toast is shown instead of the snackbar.
        if (VersionUtils.isVersionAtLeast12()) {
            getMainActivity().showSnackBar(snackText, 0);
        } else {
            showToast(snackText);
        }
    }

    protected void showToast(String text) {
        // Posting to the main looper lets showToast be called from any thread. The context is read
        // now, as the fragment may be detached when the toast is shown.
        Context context = getApplication().getContext();
        Handler handler = new Handler(context.getMainLooper());
        handler.post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public String getListenerTag() {
        return getClass().getCanonicalName();
    }

    @Override
    public void onDialogFinished(int requestCode, int resultCode, Intent activityData) {
        //no default behavior
    }
}
