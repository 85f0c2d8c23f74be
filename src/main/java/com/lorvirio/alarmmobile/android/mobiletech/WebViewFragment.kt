/*
 * Hosts one page in a WebView and answers the page's native bridge calls through the
 * NativeBridgeHandler methods. onCreateView shows a progress bar while pages load and launches a
 * scan for barcode-action URLs. It opens PDF links as a new tab through the viewer prefix,
 * registers the bridge object, and makes back walk the WebView history before falling to the
 * activity. Bridge calls that touch the UI, permissions, BLE or the WebView are posted to
 * mainHandler, so they run on the main thread whatever thread calls them. Scan, Bluetooth and
 * permission results come back by request code through the two deprecated result callbacks.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.Manifest
import android.app.Activity
import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import com.lorvirio.alarmmobile.android.mobiletech.ble.BleListener
import com.lorvirio.alarmmobile.android.mobiletech.ble.BleManager
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BleNativeBridgeHandlerImpl
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeHandler
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeJavascriptInterface
import com.lorvirio.alarmmobile.android.mobiletech.notifications.AreNotificationsEnabledResult
import com.lorvirio.alarmmobile.android.mobiletech.notifications.EnableNotificationsResult
import com.lorvirio.alarmmobile.android.mobiletech.notifications.GetDeviceDataResult
import com.lorvirio.alarmmobile.android.mobiletech.notifications.MtFirebaseMessagingService
import com.lorvirio.alarmmobile.android.tools.mobiletech.BuildConfig
import com.lorvirio.alarmmobile.android.tools.mobiletech.databinding.WebviewFragmentBinding
import com.lorvirio.alarmmobile.barcode.BarcodeScanActivity
import com.lorvirio.alarmmobile.barcode.BarcodeScanningHelpers
import com.lorvirio.alarmmobile.barcode.businessobjects.BarcodeScanCodeType
import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanType
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProviderImpl
import org.json.JSONObject

/**
 * One tab of the main screen: a WebView showing the tab's page, with the JavaScript bridge registered under
 * [JAVASCRIPT_INTERFACE_NAME] and answered through this host.
 */
class WebViewFragment : MobileTechFragment(), NativeBridgeHandler {

    /**
     * Holds a binding only between onCreateView and onDestroyView; posted work that runs later
     * finds null and does nothing.
     */
    private var binding: WebviewFragmentBinding? = null
    private var javascriptInterface: NativeBridgeJavascriptInterface? = null
    /**
     * Created on the first BLE scan and dropped when the view is destroyed.
     */
    private var bleManager: BleManager? = null
    /**
     * Holds a notification request while it waits for the permission result. A second request made
     * before the result arrives replaces the first.
     */
    private var enableNotificationsCompletion: ((NativeBridgeFeatureResponse) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    val webView: WebView? get() = binding?.mainWebview

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The local binding shadows the property and is captured non-null by the client and back
        // callback below.
        val binding = WebviewFragmentBinding.inflate(inflater, container, false).also { binding = it }
        val mainActivity = getMainActivity()
        binding.mainWebview.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            webChromeClient = MobileTechWebChromeClient(mainActivity.fileManager, mainActivity.locationPermissionManager)
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    binding.mainProgressBar.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    binding.mainProgressBar.visibility = View.GONE
                }

                // Barcode-action URLs are checked first. A PDF is opened in a new tab and true
                // keeps this WebView from loading it; any other URL returns false, so the WebView
                // loads it itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    if (BarcodeScanningHelpers.isBarcodeAppAction(url, BarcodeScanningHelpers.BARCODE_APP_ACTION)) {
                        startBarcodeScan(url)
                        return true
                    }
                    // A PDF opens as an unpinned page in the viewer, which the user may then pin.
                    if (!WebViewUtils.isPDFFile(url)) return false
                    getMainActivity().openTab(WebViewUtils.PDF_VIEWER_URL_PREFIX + url)
                    return true
                }
            }
            // The bridge gets this fragment as its handler, plus the activity and the application
            // context, and the page reaches it under JAVASCRIPT_INTERFACE_NAME.
            javascriptInterface = NativeBridgeJavascriptInterface(this@WebViewFragment, mainActivity, requireContext().applicationContext)
                .also { addJavascriptInterface(it, JAVASCRIPT_INTERFACE_NAME) }
            loadUrl(requireArguments().getString(ARG_URL).orEmpty())
        }
        // Tied to the view lifecycle, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            val webView = binding.mainWebview
            if (webView.canGoBack()) webView.goBack() else getMainActivity().handleOnBackPressed()
        }
        return binding.root
    }

    /** A page asks for a scan with an intent-style URL; the result goes back into its field and event. */
    private fun startBarcodeScan(url: String) {
        // A missing URL parameter reads as an empty string. A scan type or code type that is
        // missing or not numeric falls back to fromInt(0).
        val field = { name: String -> BarcodeScanningHelpers.getFieldByName(url, name).orEmpty() }
        val intent = BarcodeScanActivity.newInstanceIntent(
            requireContext(),
            ParseBarcodeScanType.fromInt(field(BarcodeScanningHelpers.BARCODE_SCAN_TYPE_PARAMETER).toIntOrNull() ?: 0),
            BarcodeScanCodeType.fromInt(field(BarcodeScanningHelpers.BARCODE_SCAN_CODE_TYPE_PARAMETER).toIntOrNull() ?: 0),
            field(BarcodeScanningHelpers.BARCODE_FIELDNAME_URL_PARAMETER),
            field(BarcodeScanningHelpers.BARCODE_EVENTNAME_URL_PARAMETER),
            field(BarcodeScanningHelpers.BARCODE_PROMPT_TEXT_PARAMETER),
        )
        // Launched through the activity, so the activity receives the result; RC_BARCODE_SCAN
        // marks it as this scan.
        getMainActivity().startActivityForResult(intent, RC_BARCODE_SCAN)
    }

    private fun onBarcodeScanned(result: Intent) {
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so
        // quotes in scanned text stay inside the literal.
        val fieldName = JSONObject.quote(result.getStringExtra(BarcodeScanActivity.FIELD_NAME_EXTRA).orEmpty())
        val value = JSONObject.quote(result.getStringExtra(BarcodeScanActivity.BARCODE_SCAN_RESULT).orEmpty())
        val eventName = JSONObject.quote(result.getStringExtra(BarcodeScanActivity.EVENT_NAME_EXTRA).orEmpty())
        // Looks the field up by name first and then by id, and sets its value only if one is
        // found. The event is dispatched on document either way.
        executeJavaScriptCode(
            "(function(){var f=document.getElementsByName($fieldName)[0]||document.getElementById($fieldName);" +
                "if(f){f.value=$value;}document.dispatchEvent(new Event($eventName));})();"
        )
    }

    override fun onResume() {
        super.onResume()
        bleManager?.restartScans()
    }

    override fun onPause() {
        // Scans are paused before super.onPause and restarted after super.onResume.
        bleManager?.pauseActiveScans()
        super.onPause()
    }

    override fun onDestroyView() {
        // BLE cleanup and bridge teardown happen before the WebView is destroyed. The binding is
        // cleared last, so runnables still queued find no WebView.
        javascriptInterface?.bleHandler?.cleanUp()
        javascriptInterface?.destroy()
        javascriptInterface = null
        bleManager = null
        binding?.mainWebview?.destroy()
        binding = null
        super.onDestroyView()
    }

    @Deprecated("Results reach the active fragment through MainActivity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // One switch serves all request codes: Bluetooth enabling goes to bleManager, a successful
        // scan with data is sent to the page, and the BLE bridge codes trigger its re-checks.
        when (requestCode) {
            BleManager.REQUEST_ENABLE_BT -> bleManager?.onActivityResult(requestCode, resultCode)
            RC_BARCODE_SCAN -> if (resultCode == Activity.RESULT_OK && data != null) onBarcodeScanned(data)
            BleNativeBridgeHandlerImpl.RC_ENABLE_BLUETOOTH -> javascriptInterface?.bleHandler?.validateBluetoothEnabled()
            BleNativeBridgeHandlerImpl.RC_OPEN_BLUETOOTH_PERM_SETTINGS -> javascriptInterface?.bleHandler?.validateBluetoothPermsGranted()
        }
    }

    @Deprecated("Results reach the active fragment through MainActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            BleNativeBridgeHandlerImpl.RC_BLUETOOTH_PERMS -> javascriptInterface?.bleHandler?.validateBluetoothStatus()
            // The completion is cleared before it is called, so it fires at most once. It reports
            // granted only if every entry in grantResults is granted.
            RC_POST_NOTIFICATIONS -> enableNotificationsCompletion?.let {
                enableNotificationsCompletion = null
                it(enableNotificationsResponse(grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }))
            }
        }
    }

    override fun executeEnableNotifications(completion: (NativeBridgeFeatureResponse) -> Unit) {
        mainHandler.post {
            // From Android 13, posting notifications needs a runtime permission, so the answer
            // waits for the permission result. Older versions answer at once from the current
            // notification setting.
            if (VersionUtils.isVersionAtLeast13()) {
                enableNotificationsCompletion = completion
                getMainActivity().requestAndroidPermissions(RC_POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS)
            } else {
                completion(enableNotificationsResponse(areNotificationsEnabled()))
            }
        }
    }

    /**
     * The FCM token is read under the service's lock and sent with the grant flag.
     */
    private fun enableNotificationsResponse(granted: Boolean) = NativeBridgeFeatureResponse(
        EnableNotificationsResult(granted, synchronized(MtFirebaseMessagingService.fcmTokenLock) { MtFirebaseMessagingService.fcmToken }),
        null
    )

    private fun areNotificationsEnabled() = NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()

    /**
     * This and executeGetDeviceData answer on the caller's thread, without posting.
     */
    override fun executeAreNotificationsEnabled(completion: (NativeBridgeFeatureResponse) -> Unit) {
        completion(NativeBridgeFeatureResponse(AreNotificationsEnabledResult(areNotificationsEnabled()), null))
    }

    override fun executeGetDeviceData(completion: (NativeBridgeFeatureResponse) -> Unit) {
        val application = getApplication()
        completion(
            NativeBridgeFeatureResponse(
                GetDeviceDataResult(
                    application_build_number = BuildConfig.VERSION_CODE.toString(),
                    device_name = VersionUtils.getPhoneDescription(),
                    device_os = "Android",
                    device_uid = VersionUtils.getDeviceUid(application),
                    mobile_application_type = VersionUtils.getMobileDeviceType(application),
                    os_version = VersionUtils.getRelease(),
                ),
                null
            )
        )
    }

    override fun startBleScan(options: FlexIoBleScanOptions, scanCallback: ScanCallback, bleListener: BleListener) {
        mainHandler.post {
            // Built once, on the first scan; the !! throws if the adapter provider returns null.
            val manager = bleManager ?: BleManager(getMainActivity(), BluetoothAdapterProviderImpl.getBluetoothAdapter(getApplication())!!)
                .also { bleManager = it }
            manager.attemptToStartScan(options, scanCallback, bleListener)
        }
    }

    override fun stopBleScan() {
        // Does nothing if no scan ever created a manager.
        mainHandler.post { bleManager?.stopScan() }
    }

    override fun setUiPreferences(isDarkMode: Boolean) {
        mainHandler.post {
            // The default night mode applies app-wide, not just to this fragment.
            AppCompatDelegate.setDefaultNightMode(if (isDarkMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    override fun executeJavaScriptCode(code: String) {
        // evaluateJavascript has to run on the main thread; once the view is destroyed, the code
        // is dropped.
        mainHandler.post { binding?.mainWebview?.evaluateJavascript(code, null) }
    }

    companion object {
        /** The name the page calls the bridge by: `window.mtNativeBridgeInterface.postMessage(json)`. */
        const val JAVASCRIPT_INTERFACE_NAME = "mtNativeBridgeInterface"

        private const val ARG_INDEX = "index"
        private const val ARG_URL = "url"
        /**
         * These codes share the result switches with the BLE request codes, so all of them must
         * stay distinct.
         */
        private const val RC_POST_NOTIFICATIONS = 4001
        private const val RC_BARCODE_SCAN = 4002

        /** A tab's page; index -1 is a page that is not pinned to the bottom bar. */
        @JvmStatic
        fun newInstance(index: Int, url: String): WebViewFragment = WebViewFragment().apply {
            // The URL is read back in onCreateView; a missing URL loads an empty string.
            arguments = Bundle().apply {
                putInt(ARG_INDEX, index)
                putString(ARG_URL, url)
            }
        }
    }
}
