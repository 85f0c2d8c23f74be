package com.lorvirio.alarmmobile.core.util.androidpermission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import androidx.activity.result.ActivityResultCaller
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.R
import com.lorvirio.alarmmobile.core.dialog.DialogDisplayer
import com.lorvirio.alarmmobile.core.dialog.DialogListener

/**
 * Use case that must be used when the app requires the CAMERA permission to run
 */
class CameraPermissionRequestUseCase(
        activityResultCaller: ActivityResultCaller,
        private val dialogDisplayer: DialogDisplayer,
        private val dialogListener: DialogListener,
        private val stringResources: CameraPermissionRequestStringResources,
        private val onPermissionGranted: () -> Unit
) {

    /**
     * Any denial leads to the go to settings dialog. That dialog reads fragmentActivity, which run
     * sets before any request is made.
     */
    private val permissionDelegate = AndroidPermissionDelegate(activityResultCaller) { isGranted ->
        if (isGranted) {
            onPermissionGranted()
        } else {
            showGoToSettingsDialog(dialogDisplayer, dialogListener)
        }
    }

    private var permissionRequested: Boolean = false
    private lateinit var fragmentActivity: FragmentActivity

    /**
     * Launches the use case. It will prompt a rationale dialog if required, and then request the permission.
     * It can request the permission only once. After that, it will control the result of the request. So if that is
     * rejected for any reason, future calls to this method will have no effect until the go to settings dialog is answered.
     */
    fun run(fragmentActivity: FragmentActivity) {
        if (permissionRequested) {
            return
        }
        this.fragmentActivity = fragmentActivity
        // When the permission is already granted, the callback runs directly and the flag stays
        // false, so each run checks again.
        if (fragmentActivity.hasAndroidPermission(Manifest.permission.CAMERA)) {
            onPermissionGranted()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.CAMERA)) {
                showRationaleDialog(fragmentActivity, dialogListener)
            } else {
                // Set before the request so further run calls while the system prompt is open
                // return early. handleDialogResult clears it once the go to settings dialog is
                // answered.
                permissionRequested = true
                requestCameraPermissions()
            }
        }
    }

    private fun showRationaleDialog(activity: FragmentActivity, dialogListener: DialogListener) {
        // Committing a dialog fragment after state is saved throws. In that case the rationale
        // dialog is skipped and nothing else happens until run is called again.
        if (shouldAttemptFragmentTransaction(activity) && !activity.isFinishing) {
            dialogDisplayer.showFragmentDialog(
                    createDialogBuilder(activity, dialogListener, RATIONALE_DIALOG_REQUEST_CODE)
                            .positiveButton(stringResources.dialogPositiveStringResId)
                            .build()
            )
        }
    }

    private fun createDialogBuilder(activity: FragmentActivity, dialogListener: DialogListener, requestCode: Int): AndroidPermissionDialogFragment.Builder {
        val colorAccent = TypedValue()
        // Resolves the theme's accent color; colorAccent.data then holds the color value used for
        // both buttons.
        activity.theme.resolveAttribute(R.attr.colorAccent, colorAccent, true)

        return AndroidPermissionDialogFragment.Builder(
                listener = dialogListener,
                requestCode = requestCode,
                actionColor = colorAccent.data,
                accentColor = colorAccent.data)
                .message(activity.resources.getString(stringResources.dialogMessageStringResId))
                .cancelable(false)
    }

    private fun shouldAttemptFragmentTransaction(fragmentActivity: FragmentActivity): Boolean {
        return !fragmentActivity.supportFragmentManager.isStateSaved && !fragmentActivity.supportFragmentManager.isDestroyed
    }

    private fun requestCameraPermissions() {
        permissionDelegate.requestPermission(Manifest.permission.CAMERA)
    }

    /**
     * Must be invoked when a response from a dialog arrives. Passing requestCode and resultCode,
     * this method will handle every result and action according to it.
     * Note: the [onCancelClicked] callback will only be invoked if you specify the parameter value. If you do so, it
     *       will be invoked only if the user cancels the dialog, but not if the user starts/completes the go to settings
     *       process set in the dialog copies.
     */
    fun handleDialogResult(fragmentActivity: FragmentActivity, requestCode: Int, resultCode: Int, onCancelClicked: () -> Unit = {}) {
        if (requestCode == RATIONALE_DIALOG_REQUEST_CODE && resultCode == 1) {
            // As in run, later run calls return early until the go to settings dialog is answered.
            permissionRequested = true
            requestCameraPermissions()
        } else if (requestCode == GO_TO_SETTINGS_DIALOG_REQUEST_CODE && resultCode == 1) {
            // Cleared before leaving the app, so run checks the permission again on return.
            permissionRequested = false

            val intentToSettingsScreen = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + fragmentActivity.packageName))
            fragmentActivity.startActivity(intentToSettingsScreen)
        } else if (requestCode == GO_TO_SETTINGS_DIALOG_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            permissionRequested = false

            onCancelClicked()
        }
    }

    private fun showGoToSettingsDialog(dialogDisplayer: DialogDisplayer, dialogListener: DialogListener) {
        dialogDisplayer.showFragmentDialog(
                createDialogBuilder(fragmentActivity, dialogListener, GO_TO_SETTINGS_DIALOG_REQUEST_CODE)
                        .positiveButton(stringResources.dialogGoToSettingsStringResId)
                        .negativeButton(stringResources.dialogNegativeStringResId)
                        .build()
        )
    }

    companion object {
        /**
         * The two codes must differ, because handleDialogResult tells the dialogs apart only by
         * them.
         */
        private const val RATIONALE_DIALOG_REQUEST_CODE = 10

        private const val GO_TO_SETTINGS_DIALOG_REQUEST_CODE = 20
    }
}
