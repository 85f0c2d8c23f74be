/*
 * Drives the launcher activity through MainScreen, which passes the signature gate, and checks
 * what the user gets from it. This covers the URL the active WebView fragment loads for plain
 * starts, notification and widget intents and SSO app links, as well as pinning, switching and
 * removing bottom-navigation tabs. It also covers back navigation and the file-chooser,
 * geolocation and location-notice flows. The last opened screen is kept so tearDown can close its
 * static mock, and tests that open more than one screen close the earlier ones themselves.
 * Permission and activity results are fed back by hand through Robolectric shadows, and the main
 * looper is idled after each step that posts work.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.lorvirio.alarmmobile.android.tools.mobiletech.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds the last screen so tearDown closes its SigningUtils static mock. Mockito refuses a
     * second static mock of the same class on one thread while the first is still open.
     */
    private var screen: MainScreen? = null

    private fun open(intent: Intent? = null) = MainScreen(intent).also { screen = it }

    @After
    fun tearDown() {
        screen?.close()
    }

    /**
     * Reports the URL most recently passed to loadUrl on the active fragment's WebView.
     */
    private fun MainScreen.loadedUrl(): String = shadowOf(fragment.webView).lastLoadedUrl

    private fun MainScreen.navigation(): BottomNavigationView = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!

    @Test
    fun appStartKeepsTheInstallationUidAcrossARestart() {
        val mobileTech = app as MobileTech
        val uid = mobileTech.preferencesAdapter.installationUid
        assertEquals(36, uid.length)
        // Calling onCreate again, as a restart would, must keep the stored uid and must provide a
        // request processor.
        mobileTech.onCreate()
        assertEquals(uid, mobileTech.preferencesAdapter.installationUid)
        assertNotNull(mobileTech.requestProcessor)
    }

    @Test
    fun unsignedBuildIsRefusedAtTheGate() {
        // Built without MainScreen, the signature check is real and fails. The activity finishes
        // with a toast and never gets a content fragment.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.unverified_signature, app.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast())
        assertNull(activity.activeContentFragment)
    }

    @Test
    fun homeTabLoadsTheHomeUrlWithTheBridgeRegistered() {
        val screen = open()
        assertEquals(MobileTechSettings.getMobileTechUrl(), screen.loadedUrl())
        // The JavaScript interface must be registered under the fragment's public name for the
        // page's bridge calls to reach the app.
        assertNotNull(shadowOf(screen.fragment.webView).getJavascriptInterface(WebViewFragment.JAVASCRIPT_INTERFACE_NAME))
    }

    @Test
    fun notificationAndWidgetIntentsOpenTheirDeepLinks() {
        val page = "/Dashboard/Alerts"
        // A notification's relative path is appended to the deep-link base, giving the base
        // followed by "/Dashboard/Alerts".
        val notification = Intent(app, MainActivity::class.java).setData(Uri.parse(page)).putExtra("IS_NOTIFICATION_INTENT_EXTRA", true)
        assertEquals(MobileTechSettings.getMobileTechUrlDeepLink() + page, open(notification).loadedUrl())
        screen!!.close()

        val widgetLink = "/spark/help?src=gopher_widget_android"
        val widget = Intent(app, MainActivity::class.java).setData(Uri.parse(widgetLink)).putExtra("IS_WIDGET_INTENT_EXTRA", true)
        assertEquals(MobileTechSettings.getMobileTechUrlDeepLink() + widgetLink, open(widget).loadedUrl())
        screen!!.close()

        // A widget intent whose path is "/other" falls back to the home URL, while the help link
        // above is forwarded.
        val otherWidgetLink = Intent(app, MainActivity::class.java).setData(Uri.parse("/other")).putExtra("IS_WIDGET_INTENT_EXTRA", true)
        assertEquals(MobileTechSettings.getMobileTechUrl(), open(otherWidgetLink).loadedUrl())
    }

    private fun appLink(uri: String): Intent {
        // AppLinksActivity shows nothing itself and starts another activity. The intent it started
        // is what MainActivity is then opened with.
        val links = Robolectric.buildActivity(AppLinksActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
        return shadowOf(links).nextStartedActivity
    }

    @Test
    fun ssoAppLinkOpensTheLoginRedirect() {
        val forwarded = appLink("https://admin.example/mobile/launchMobileTech?logintoken=abc123")
        assertEquals(MainActivity::class.java.name, forwarded.component!!.className)
        val url = open(forwarded).loadedUrl()
        // The login token from the link's query string is carried into the SSOLoginRedirect page's
        // query.
        assertTrue(url, url.startsWith(MobileTechSettings.getMobileTechUrlDeepLink() + "/SSOLoginRedirect.aspx?"))
        assertTrue(url, url.contains("logintoken=abc123"))
    }

    @Test
    fun ssoAppLinkWithABareParameterOpensTheLoginRedirect() {
        // The bare "remember" parameter, which has no value, does not stop the token from being
        // read.
        val url = open(appLink("https://admin.example/mobile/launchMobileTech?logintoken=Tk5&remember")).loadedUrl()
        assertTrue(url, url.startsWith(MobileTechSettings.getMobileTechUrlDeepLink() + "/SSOLoginRedirect.aspx?"))
        assertTrue(url, url.contains("logintoken=Tk5"))
    }

    @Test
    fun ssoAppLinkWithoutTokenOpensTheDefaultPage() {
        // Without a logintoken the link opens the plain home URL.
        assertEquals(MobileTechSettings.getMobileTechUrl(), open(appLink("https://admin.example/mobile/launchMobileTech")).loadedUrl())
    }

    private fun snackbarText(activity: Activity): String {
        ShadowLooper.idleMainLooper()
        val container = activity.findViewById<ViewGroup>(R.id.tab_container)!!
        // Takes the last SnackbarLayout child of tab_container, which is the newest snackbar.
        val snackbar = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<Snackbar.SnackbarLayout>().last()
        return snackbar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    @Test
    fun tabsOpenPinAndRemove() {
        val screen = open()
        val activity = screen.activity
        val pdf = "https://files.admin.example/manual.pdf"
        val webView = screen.fragment.webView!!

        // The PDF link is taken over (true is returned) and reloaded through the viewer prefix. An
        // index of -1 marks a page that is not pinned to a tab.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, pageRequest(pdf)))
        ShadowLooper.idleMainLooper()
        assertEquals(WebViewUtils.PDF_VIEWER_URL_PREFIX + pdf, screen.loadedUrl())
        assertEquals(-1, screen.fragment.requireArguments().getInt("index"))

        assertTrue(activity.canPinNewTabs())
        // The first pinned tab gets index 1, after home at 0. Pinning shows the navigation bar and
        // titles the tab with the last path segment.
        assertEquals(1, activity.appendTab(WebViewUtils.PDF_VIEWER_URL_PREFIX + pdf))
        val navigation = screen.navigation()
        assertEquals(View.VISIBLE, navigation.visibility)
        assertEquals("manual.pdf", navigation.menu.getItem(1).title.toString())
        assertEquals(app.getString(R.string.tab_added_to_navigation), snackbarText(activity))

        // Home is selected by its resource id and pinned tabs by their index. Reselecting tab 1
        // loads the bare PDF URL, not the prefixed one it was pinned with.
        navigation.selectedItemId = R.id.action_bottom_item_0
        navigation.selectedItemId = 1
        ShadowLooper.idleMainLooper()
        assertEquals(pdf, screen.loadedUrl())

        // Pins tabs up to maxItemCount, so the bar is full. One more append is refused with -1.
        for (i in 2 until navigation.maxItemCount) activity.appendTab("https://files.admin.example/$i.pdf")
        assertFalse(activity.canPinNewTabs())
        assertEquals(-1, activity.appendTab("https://files.admin.example/extra.pdf"))

        activity.removeTab(1)
        ShadowLooper.idleMainLooper()
        // Removing a tab frees one slot, so pinning is allowed again.
        assertEquals(navigation.maxItemCount - 1, navigation.menu.size())
        assertTrue(activity.canPinNewTabs())

        // Clearing with false hides the bar and returns to the home URL.
        activity.clearBottomNavTabs(false)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, navigation.visibility)
        assertEquals(MobileTechSettings.getMobileTechUrl(), screen.loadedUrl())

        assertEquals(1, activity.appendTab(pdf))
        assertEquals(2, navigation.menu.size())
        // Collects any throwable from the background thread, since an exception there would not
        // fail the test by itself.
        var failure: Throwable? = null
        // Clearing with true is called off the main thread and must not throw. After join and
        // idle, the bar is hidden and pinning starts again at index 1.
        Thread { try { activity.clearBottomNavTabs(true) } catch (e: Throwable) { failure = e } }.apply { start(); join() }
        ShadowLooper.idleMainLooper()
        assertNull(failure)
        assertEquals(View.GONE, navigation.visibility)
        assertEquals(1, activity.appendTab(pdf))
    }

    @Test
    fun toastOfADetachedFragmentIsStillShown() {
        val screen = open()
        screen.fragment.showToast("Saved")
        // The toast is requested before the activity is destroyed and still shows after the looper
        // runs.
        screen.controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removingATabThatIsNotShownShowsTheHighlightedTab() {
        val screen = open()
        val activity = screen.activity
        for (i in 1..4) activity.appendTab("https://files.admin.example/$i.pdf")
        val navigation = screen.navigation()
        // Tabs 1 to 4 hold 1.pdf to 4.pdf, and tab 3 is shown.
        navigation.selectedItemId = 3
        ShadowLooper.idleMainLooper()
        assertEquals("https://files.admin.example/3.pdf", screen.loadedUrl())

        // After tab 2 is removed, position 3 stays checked but now holds 4.pdf, and that page is
        // loaded. The shown page follows the highlighted position, not the URL shown before.
        activity.removeTab(2)
        ShadowLooper.idleMainLooper()
        assertTrue(navigation.menu.getItem(3).isChecked)
        assertEquals("https://files.admin.example/4.pdf", screen.loadedUrl())
    }

    @Test
    fun backGoesThroughWebHistoryThenToTheHomeTab() {
        val screen = open()
        val activity = screen.activity
        activity.appendTab("https://files.admin.example/a.pdf")
        val navigation = screen.navigation()
        navigation.selectedItemId = 1
        ShadowLooper.idleMainLooper()
        val webView = shadowOf(screen.fragment.webView)
        // The page navigated once inside the tab.
        webView.pushEntryToHistory("https://files.admin.example/a.pdf")
        webView.pushEntryToHistory("https://files.admin.example/b.pdf")

        // The first back press is spent on the WebView's goBack, so the tab stays selected.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertEquals(1, navigation.selectedItemId)

        // The second back press leaves the tab for home, where navigating up is still handled.
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.action_bottom_item_0, navigation.selectedItemId)
        assertEquals(MobileTechSettings.getMobileTechUrl(), screen.loadedUrl())
        assertTrue(activity.onSupportNavigateUp())
    }

    @Test
    fun fileChooserResultReachesThePage() {
        val screen = open()
        val activity = screen.activity
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val chrome = shadowOf(screen.fragment.webView).webChromeClient
        // The chooser request is accepted, but the activity first asks for a permission.
        assertTrue(chrome.onShowFileChooser(screen.fragment.webView, ValueCallback { chosen = it }, params))

        val permissionRequest = shadowOf(activity).lastRequestedPermission
        // A denied result (-1) still opens the system chooser, so picking a file does not depend
        // on the permission.
        activity.onRequestPermissionsResult(permissionRequest.requestCode, permissionRequest.requestedPermissions, intArrayOf(-1))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)

        val picked = Uri.parse("content://media/external/images/7")
        // The picked URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), chosen?.toList())
    }

    @Test
    fun geolocationPromptAsksForPermissionThenGrantsTheOrigin() {
        val screen = open()
        val activity = screen.activity
        val granted = mutableListOf<String>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> if (allow) granted += origin }
        val chrome = shadowOf(screen.fragment.webView).webChromeClient
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // GPS is switched off so that, once permission is granted, the location-services dialog
        // appears.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        chrome.onGeolocationPermissionsShowPrompt("https://site.admin.example", callback)
        // The origin is not granted until the permission result arrives.
        assertTrue(granted.isEmpty())
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // An all-zero result array means every permission was granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertEquals(listOf("https://site.admin.example"), granted)
        // GPS is off on this device, so the location-services dialog follows.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        // With the permission already held and GPS on, the next origin is granted at once, with no
        // new request.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        chrome.onGeolocationPermissionsShowPrompt("https://other.admin.example", callback)
        assertEquals("https://other.admin.example", granted.last())
    }

    /**
     * Enabling geofencing without granting location permissions makes the opened screen show the
     * location notice.
     */
    private fun enableGeofencingWithoutPermissions() {
        val adapter = (app as MobileTech).preferencesAdapter
        adapter.geoFenceIsEnabled = true
        adapter.geoFencePassword = "secret"
    }

    private fun locationNotice(screen: MainScreen): MaterialDialog {
        ShadowLooper.idleMainLooper()
        // The dialog is found by its fragment tag, and the title check confirms it is the location
        // notice.
        val dialog = (screen.activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DIALOG") as DialogFragment).dialog as MaterialDialog
        assertEquals(app.getString(R.string.location_permissions_required), dialog.titleView.text.toString())
        return dialog
    }

    @Test
    fun locationNoticeGoesToTheAppSettings() {
        enableGeofencingWithoutPermissions()
        val screen = open()
        locationNotice(screen).getActionButton(DialogAction.POSITIVE).performClick()
        val settings = shadowOf(screen.activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun locationNoticeCanDisableGeofencing() {
        enableGeofencingWithoutPermissions()
        val screen = open()
        // WorkManager is initialized after the screen opens and before the negative click that
        // turns geofencing off.
        initWorkManager(app)
        locationNotice(screen).getActionButton(DialogAction.NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse((app as MobileTech).preferencesAdapter.geoFenceIsEnabled)
    }
}
