/*
 * Tests core's UI pieces under Robolectric: dialogs built by AndroidPermissionDialogFragment, the
 * camera permission flow of CameraPermissionRequestUseCase, and the AlarmRowView and RtlImageView
 * attributes. DialogHostActivity and DialogHostFragment stand in for app screens: both record each
 * (requestCode, resultCode) they are handed, and the activity also shows dialogs under the tag
 * "dialog" and keeps the last one shown. shownDialog flushes the main looper and then looks that
 * tag up. The permission tests run the use case, click dialog buttons, pass the recorded result
 * back through handleDialogResult, and fake the system's answer with onRequestPermissionsResult.
 */
package com.lorvirio.alarmmobile.core

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lorvirio.alarmmobile.core.databinding.LocationIssuesFragmentBinding
import com.lorvirio.alarmmobile.core.dialog.DialogConstants
import com.lorvirio.alarmmobile.core.dialog.DialogDisplayer
import com.lorvirio.alarmmobile.core.dialog.DialogListener
import com.lorvirio.alarmmobile.core.util.androidpermission.AndroidPermissionDialogFragment
import com.lorvirio.alarmmobile.core.util.androidpermission.CameraPermissionRequestStringResources
import com.lorvirio.alarmmobile.core.util.androidpermission.CameraPermissionRequestUseCase
import com.lorvirio.alarmmobile.core.view.AlarmRowView
import com.lorvirio.alarmmobile.core.view.RtlImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A screen that uses core's dialogs, as the app's activities do. */
class DialogHostActivity : FragmentActivity(), DialogListener, DialogDisplayer {
    /**
     * Results in the order the dialogs finished, so single() and list equality can check exactly
     * which button reached this host.
     */
    val results = mutableListOf<Pair<Int, Int>>()
    /**
     * Last dialog handed to showFragmentDialog; a test compares it before and after a call to
     * prove no new dialog was shown.
     */
    var shown: DialogFragment? = null

    override fun onDialogFinished(requestCode: Int, resultCode: Int, data: Intent?) {
        results += requestCode to resultCode
    }

    /**
     * The activity's tag is its class name, while the fragment's matches the tag it is added
     * under.
     */
    override fun getListenerTag(): String = javaClass.canonicalName!!

    override fun showFragmentDialog(dialog: DialogFragment) {
        shown = dialog
        // show commits the fragment asynchronously, which is why shownDialog idles the looper
        // before looking for the tag.
        dialog.show(supportFragmentManager, "dialog")
    }
}

class DialogHostFragment : Fragment(), DialogListener {
    val results = mutableListOf<Pair<Int, Int>>()

    override fun onDialogFinished(requestCode: Int, resultCode: Int, data: Intent?) {
        results += requestCode to resultCode
    }

    override fun getListenerTag(): String = "host-fragment"
}

@RunWith(RobolectricTestRunner::class)
class CoreUiTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun shownDialog(activity: DialogHostActivity): MaterialDialog {
        ShadowLooper.idleMainLooper()
        // The cast fails the test if the fragment's dialog is not a MaterialDialog.
        return (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as MaterialDialog
    }

    @Test
    fun dialogShowsItsTextsAndRoutesEachButtonToTheListenerThatOwnsIt() {
        val activity = Robolectric.buildActivity(DialogHostActivity::class.java).setup().get()
        val fragment = DialogHostFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host-fragment").commitNow()

        // Request code 7 is what the activity records when this dialog's button is clicked.
        activity.showFragmentDialog(
            AndroidPermissionDialogFragment.Builder(activity, 7, Color.BLUE, Color.RED)
                .title("Camera").message("Allow the camera?").positiveButton("Allow").negativeButton("Deny").build()
        )
        val dialog = shownDialog(activity)
        assertEquals("Camera", dialog.titleView.text.toString())
        assertEquals("Allow the camera?", dialog.contentView!!.text.toString())
        assertEquals("Allow", dialog.getActionButton(DialogAction.POSITIVE).text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(listOf(7 to DialogConstants.POSITIVE_BUTTON_CLICKED), activity.results)

        // Built for the fragment with request code 8, so the click must reach the fragment and
        // leave the activity with its single earlier result.
        activity.showFragmentDialog(AndroidPermissionDialogFragment.Builder(fragment, 8, Color.BLUE, Color.RED).message("m").negativeButton("No").build())
        shownDialog(activity).getActionButton(DialogAction.NEGATIVE).performClick()
        assertEquals(listOf(8 to DialogConstants.NEGATIVE_BUTTON_CLICKED), fragment.results)
        assertEquals(1, activity.results.size)
    }

    /**
     * Reuses existing string ids; the rationale test shows the first one as the dialog's message.
     */
    private val strings = CameraPermissionRequestStringResources(R.string.location_issue_battery, R.string.close)

    /**
     * The use case is built while the activity is only created, then the activity is started and
     * resumed before any test calls run.
     */
    private fun useCase(onGranted: () -> Unit): Pair<DialogHostActivity, CameraPermissionRequestUseCase> {
        val controller = Robolectric.buildActivity(DialogHostActivity::class.java).create()
        val activity = controller.get()
        val useCase = CameraPermissionRequestUseCase(activity, activity, activity, strings, onGranted)
        controller.start().resume()
        return activity to useCase
    }

    @Test
    fun cameraPermissionGrantedRunsTheAction() {
        var granted = 0
        // With the camera permission already granted, run calls the action once and nothing is
        // requested.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (activity, useCase) = useCase { granted++ }
        useCase.run(activity)
        assertEquals(1, granted)
    }

    @Test
    fun cameraPermissionRationaleThenRequest() {
        // When a rationale should be shown, run first shows a dialog with the first string, and
        // only its positive button, handed on through handleDialogResult, leads to the permission
        // request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val (activity, useCase) = useCase { }
        useCase.run(activity)
        val dialog = shownDialog(activity)
        assertEquals(app.getString(R.string.location_issue_battery), dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val (requestCode, resultCode) = activity.results.single()
        useCase.handleDialogResult(activity, requestCode, resultCode)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())

        // After a denial, running the use case again must not show a new dialog: the last shown
        // one stays the same.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        val settings = activity.shown
        useCase.run(activity)
        ShadowLooper.idleMainLooper()
        assertEquals(settings, activity.shown)
    }

    @Test
    fun cameraPermissionDeniedOffersTheSettings() {
        val (activity, useCase) = useCase { }
        // With no rationale and no grant, run asks for the permission straight away.
        useCase.run(activity)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial here shows a dialog whose positive button reads go_to_settings; clicking it and
        // handing the result on opens the app's details settings screen.
        val dialog = shownDialog(activity)
        assertEquals(app.getString(R.string.go_to_settings), dialog.getActionButton(DialogAction.POSITIVE).text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val (requestCode, resultCode) = activity.results.single()
        useCase.handleDialogResult(activity, requestCode, resultCode)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun alarmRowViewAppliesItsAttributes() {
        val activity = Robolectric.buildActivity(DialogHostActivity::class.java).setup().get()
        // The attribute set asks for a row text, no arrow and a top divider, checked below as the
        // text, GONE and VISIBLE.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.rowText, "Wi-Fi")
            .addAttribute(R.attr.showArrow, "false")
            .addAttribute(R.attr.showTopDivider, "true")
            .build()
        val row = AlarmRowView(activity, attrs)
        assertEquals("Wi-Fi", row.findViewById<TextView>(R.id.row_text)!!.text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.row_arrow)!!.visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.row_divider_top)!!.visibility)

        // The same row view used inside a real layout shows the text set in that layout.
        val issues = LocationIssuesFragmentBinding.inflate(activity.layoutInflater)
        assertEquals(app.getString(R.string.location_issue_wifi_off),
            issues.locationIssueWifiOff.findViewById<TextView>(R.id.row_text)!!.text.toString())
    }

    @Test
    @Config(qualifiers = "ar-rXB-ldrtl")
    fun rtlImageViewMirrorsInRightToLeft() {
        assertEquals(180f, RtlImageView(app).rotationY)
    }

    @Test
    fun rtlImageViewKeepsLeftToRight() {
        // Under the default left-to-right configuration the view is not rotated.
        assertEquals(0f, RtlImageView(app).rotationY)
    }
}
