package com.lorvirio.alarmmobile.barcode

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.zxing.client.android.Intents
import com.lorvirio.alarmmobile.android.mobiletech.MainScreen
import com.lorvirio.alarmmobile.android.mobiletech.MobileTech
import com.lorvirio.alarmmobile.android.mobiletech.pageRequest
import com.lorvirio.alarmmobile.android.mobiletech.webservice.OffSiteRequestProcessorImpl
import com.lorvirio.alarmmobile.barcode.businessobjects.BarcodeToolbarColors
import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanType
import com.lorvirio.alarmmobile.core.webservice.client.LegacyRequestProcessor
import com.lorvirio.alarmmobile.stubs.server.BarcodeParsing
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * BarcodeParsing installs the default ParseBarcodeScan handler; a single test can replace it
     * with server.on.
     */
    private val server = MobileWebServicesServer().also { BarcodeParsing.installOn(it) }

    @Before
    fun setUp() {
        (app as MobileTech).setRequestProcessor(LegacyRequestProcessor(server.start(), app, OffSiteRequestProcessorImpl()))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // The repository is reset through a static call, so its state lives outside any activity
        // and would otherwise carry over from an earlier test.
        ParseBarcodeRepository.resetRepo()
    }

    @After
    fun tearDown() = server.close()

    /**
     * setup() takes the activity through create, start, resume and visible. By then it has already
     * either launched the capture activity or asked for the camera permission, as the tests below
     * read right after this call.
     */
    private fun scanner(type: ParseBarcodeScanType = ParseBarcodeScanType.Camera): ActivityController<BarcodeScanActivity> =
        Robolectric.buildActivity(BarcodeScanActivity::class.java, BarcodeScanActivity.newInstanceIntent(app, type)).setup()

    /** Plays the camera: the capture activity returns what it read. */
    private fun cameraReads(activity: Activity, contents: String) {
        // Takes the capture activity that was launched for a result and returns RESULT_OK for that
        // same intent. The activity's result callback then receives the contents under the ZXing
        // scan-result key.
        val capture = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    /**
     * The parse request goes over the network, off the main thread, so the main looper is idled
     * every 20 ms until the condition holds or 10 seconds pass. A timeout does not fail here; the
     * asserts that follow do.
     */
    private fun awaitMainLooper(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun cameraScanIsParsedIntoItsMacAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = scanner().get()
        // The raw scan holds a model label and a lower-case MAC with colons. The finished activity
        // returns only the MAC, upper-cased without separators: 00:1a:2b:3c:4d:5e gives
        // 001A2B3C4D5E.
        cameraReads(activity, "V723;MAC 00:1a:2b:3c:4d:5e")
        awaitMainLooper { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("001A2B3C4D5E", shadowOf(activity).resultIntent.getStringExtra(BarcodeScanActivity.BARCODE_SCAN_RESULT))
        // Exactly one request reaches the server, with action ParseBarcodeScan and parse type 1
        // for the Camera scan type.
        assertEquals(listOf("ParseBarcodeScan", "1"), server.received.single().let { listOf(it["Action"], it["BarcodeParseType"]) })
    }

    @Test
    fun unparseableBarcodeShowsTheUnableToScanDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = scanner(ParseBarcodeScanType.Default).get()
        // With the Default scan type, an unreadable value is not returned. The activity stays open
        // and shows a MaterialDialog fragment instead.
        cameraReads(activity, "<weird>")
        awaitMainLooper { activity.supportFragmentManager.fragments.isNotEmpty() }
        val dialog = (activity.supportFragmentManager.fragments.single() as DialogFragment).dialog as MaterialDialog
        assertEquals(app.getString(R.string.unable_to_scan), dialog.contentView!!.text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun failedRequestToastsAndScansAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The server drops the connection before answering, so the parse request fails.
        server.on("ParseBarcodeScan") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        val activity = scanner().get()
        cameraReads(activity, "00:1a:2b:3c:4d:5e")
        awaitMainLooper { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast())
        // After the failure toast, the capture activity is started again for another try.
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)
    }

    @Test
    fun grantingTheCameraStartsTheScanner() {
        val activity = scanner().get()
        // Without a grant, setup only requests CAMERA and launches no scanner.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The shadow is granted first, so both the result array and any later permission check
        // report the grant. The scanner then starts from onRequestPermissionsResult once the
        // looper is idled.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.component!!.className.contains("CaptureActivity"))
    }

    @Test
    fun withoutACameraTheScanIsCancelled() {
        // Overrides the camera that setUp reported. The activity then cancels itself at once with
        // a toast.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val activity = scanner().get()
        assertEquals(app.getString(R.string.no_available_camera), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun toolbarCaptureUsesTheGivenColoursAndTogglesTheFlash() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The asserts below show the third colour becoming the toolbar background and the first
        // colour tinting the flash icon.
        val colors = BarcodeToolbarColors(Color.BLACK, Color.WHITE, Color.YELLOW, Color.BLUE)
        val activity = Robolectric.buildActivity(BarcodeScanActivity::class.java, BarcodeScanActivity.newInstanceIntent(app, colors)).setup().get()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BarcodeToolbarCaptureActivity::class.java.name, capture.component!!.className)

        // Robolectric records started activities without launching them, so the toolbar capture
        // activity is built by hand from the recorded intent.
        val toolbarActivity = Robolectric.buildActivity(BarcodeToolbarCaptureActivity::class.java, capture).setup().get()
        val background = toolbarActivity.supportActionBar!!.let { toolbarActivity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.background }
        assertEquals(Color.YELLOW, (background as ColorDrawable).color)
        val flash = toolbarActivity.findViewById<android.widget.ImageButton>(R.id.flash_toggle_button)!!
        assertEquals(android.graphics.PorterDuffColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN), flash.drawable.colorFilter)
        flash.performClick()
        toolbarActivity.findViewById<android.widget.ImageButton>(R.id.cancel_button)!!.performClick()
        assertTrue(toolbarActivity.isFinishing)
    }

    @Test
    fun pageUrlStartsAScanAndGetsTheValueBack() {
        MainScreen().use { screen ->
            val webView = screen.fragment.webView!!
            // fieldName and eventName name the page input to fill and the event to fire, as the
            // evaluated script checked below shows.
            val url = "intent://scan/#Intent;action=${BarcodeScanningHelpers.BARCODE_APP_ACTION};B.ScanType=1;B.ScanCodeType=0;S.fieldName=cameraMac;S.eventName=macScanned;end"
            // The WebViewClient must claim the URL by returning true, and start
            // BarcodeScanActivity instead of loading it.
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, pageRequest(url)))
            val scan = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(BarcodeScanActivity::class.java.name, scan.intent.component!!.className)
            assertEquals("cameraMac", scan.intent.getStringExtra(BarcodeScanActivity.FIELD_NAME_EXTRA))

            // The result carries the field and event names back alongside the value. The main
            // activity builds from them the JavaScript that sets the field and dispatches the
            // event.
            val result = Intent().putExtra(BarcodeScanActivity.BARCODE_SCAN_RESULT, "001A2B3C4D5E")
                .putExtra(BarcodeScanActivity.FIELD_NAME_EXTRA, "cameraMac").putExtra(BarcodeScanActivity.EVENT_NAME_EXTRA, "macScanned")
            shadowOf(screen.activity).receiveResult(scan.intent, Activity.RESULT_OK, result)
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.contains("getElementsByName(\"cameraMac\")") && script.contains("f.value=\"001A2B3C4D5E\"") && script.contains("new Event(\"macScanned\")"))
        }
    }

    @Test
    fun pageUrlFieldsParseBySemicolons() {
        // Here the fieldName value itself contains an '=', and eventName is empty and followed by
        // a doubled ';'.
        val url = "intent://scan/#Intent;action=${BarcodeScanningHelpers.BARCODE_APP_ACTION};S.fieldName=a=b;S.eventName=;;"
        assertTrue(BarcodeScanningHelpers.isBarcodeAppAction(url, BarcodeScanningHelpers.BARCODE_APP_ACTION))
        assertFalse(BarcodeScanningHelpers.isBarcodeAppAction("https://x/?action=other", BarcodeScanningHelpers.BARCODE_APP_ACTION))
        // The value runs from the '=' after the key up to the next ';', so a=b survives whole. An
        // empty value gives an empty string. A key that is only a prefix of another, S.field, is
        // not found, and a null URL gives null.
        assertEquals("a=b", BarcodeScanningHelpers.getFieldByName(url, "S.fieldName"))
        assertEquals("", BarcodeScanningHelpers.getFieldByName(url, "S.eventName"))
        assertNull(BarcodeScanningHelpers.getFieldByName(url, "S.field"))
        assertNull(BarcodeScanningHelpers.getFieldByName(null, "action"))
        // A value holding ';' and markup is flagged, while the colons, hyphens and underscores of
        // a MAC pass.
        assertTrue(BarcodeScanningHelpers.isCorruptedString("mac;<script>"))
        assertFalse(BarcodeScanningHelpers.isCorruptedString("00:1A-2B_3C"))
    }
}
