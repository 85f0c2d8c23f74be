package com.lorvirio.alarmmobile.barcode

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.lorvirio.alarmmobile.barcode.businessobjects.BarcodeScanCodeType
import com.lorvirio.alarmmobile.barcode.businessobjects.BarcodeToolbarColors
import com.lorvirio.alarmmobile.barcode.businessobjects.ParseBarcodeScanType
import com.lorvirio.alarmmobile.barcode.databinding.ActivityBarcodeScanBinding
import com.lorvirio.alarmmobile.barcode.request.ParseBarcodeScanRequest
import com.lorvirio.alarmmobile.core.dialog.DialogDisplayer
import com.lorvirio.alarmmobile.core.dialog.DialogListener
import com.lorvirio.alarmmobile.core.util.BaseVersionUtils
import com.lorvirio.alarmmobile.core.util.androidpermission.CameraPermissionRequestStringResources
import com.lorvirio.alarmmobile.core.util.androidpermission.CameraPermissionRequestUseCase
import com.lorvirio.alarmmobile.core.util.androidpermission.hasAndroidPermission
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessorClient
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Launches an activity to use ZXing to scan a barcode and properly handle the result of the scan.
 * BarcodeScanActivity is only intended to be started using the provided factory methods and the
 * result is to be received in onActivityResult.
 *
 * EXAMPLE USAGE:
 * startActivityForResult(BarcodeScanActivity.newInstanceIntent(context, barcodeScanType), BARCODE_REQUEST_CODE);
 */
class BarcodeScanActivity : AppCompatActivity(), ParseBarcodeRequestSubscriber, DialogListener, DialogDisplayer {
    companion object {
        const val BARCODE_SCAN_RESULT = "BARCODE_SCAN_RESULT"
        const val FIELD_NAME_EXTRA = "FIELD_NAME_EXTRA"
        const val EVENT_NAME_EXTRA = "EVENT_NAME_EXTRA"

        const val TOOLBAR_COLOR_OBJECT = "TOOLBAR_COLOR_OBJECT"

        private const val BARCODE_SCAN_TYPE = "BARCODE_SCAN_TYPE"
        private const val BARCODE_SCAN_CODE_TYPE = "BARCODE_SCAN_CODE_TYPE"
        private const val BARCODE_PROMPT_TEXT = "BARCODE_PROMPT_TEXT"
        private const val USE_BARCODE_TOOLBAR_CAPTURE_ACTIVITY = "USE_BARCODE_TOOLBAR_ACTIVITY"

        private const val UNABLE_TO_SCAN_DIALOG_REQUEST_CODE = 1

        /**
         * Formats are kept as name strings because setDesiredBarcodeFormats takes names.
         */
        private val QRCODE_TYPES = listOf(BarcodeFormat.QR_CODE.name)
        private val BARCODE_TYPES = listOf(
            BarcodeFormat.UPC_A.name,
            BarcodeFormat.UPC_E.name,
            BarcodeFormat.EAN_8.name,
            BarcodeFormat.EAN_13.name,
            BarcodeFormat.CODE_39.name,
            BarcodeFormat.CODE_93.name,
            BarcodeFormat.CODE_128.name,
            BarcodeFormat.DATA_MATRIX.name
        )
        private val ALL_SUPPORTED_BARCODE_TYPES = QRCODE_TYPES + BARCODE_TYPES

        /**
         * Factory method for creating an instance of the barcode scanner
         *
         * @param context The context from which the activity will be created
         * @param toolbarColors BarcodeToolbarColors object
         * @return correctly formed Intent to create a barcode scanner with
         */
        fun newInstanceIntent(context: Context, toolbarColors: BarcodeToolbarColors): Intent {
            // This overload alone enables the toolbar capture activity. Its field name, event name
            // and prompt are empty.
            return newInstanceIntent(context, ParseBarcodeScanType.Camera, BarcodeScanCodeType.ALL, "", "", "", true, toolbarColors)
        }

        /**
         * Factory method for creating an instance of the barcode scanner
         *
         * @param context The context from which the activity will be created
         * @param barcodeScanType see enum definition for details
         * @return correctly formed Intent to create a barcode scanner with
         */
        fun newInstanceIntent(context: Context, barcodeScanType: ParseBarcodeScanType): Intent {
            val barcodeScanCodeType = BarcodeScanCodeType.ALL
            return newInstanceIntent(context, barcodeScanType, barcodeScanCodeType, "", "", context.getString(R.string.scan_a_barcode))
        }

        /**
         * Factory method for creating an instance of the barcode scanner
         *
         * @param context The context from which the activity will be created
         * @param barcodeScanType see enum definition for details
         * @param barcodeScanCodeType see enum definition for details
         * @param fieldName the field name of the parsed barcode received from the http reply
         * @param eventName the event name of the parsed barcode received from the http reply
         * @param promptText the text that is prompted when scanning begins
         * @return correctly formed Intent to create a barcode scanner with
         */
        fun newInstanceIntent(context: Context, barcodeScanType: ParseBarcodeScanType,
                              barcodeScanCodeType: BarcodeScanCodeType, fieldName: String, eventName: String, promptText: String): Intent {
            // The plain capture activity is used, with no toolbar colors.
            return newInstanceIntent(context, barcodeScanType, barcodeScanCodeType, fieldName, eventName, promptText, false, null)
        }

        /**
         * Factory method for creating an instance of the barcode scanner
         *
         * @param context The context from which the activity will be created
         * @param barcodeScanType see enum definition for details
         * @param barcodeScanCodeType see enum definition for details
         * @param fieldName the field name of the parsed barcode received from the http reply
         * @param eventName the event name of the parsed barcode received from the http reply
         * @param promptText the text that is prompted when scanning begins
         * @param useBarcodeToolbarCaptureActivity whether to use the toolbar capture activity
         * @param toolbarColors BarcodeToolbarColors object
         * @return correctly formed Intent to create a barcode scanner with
         */
        fun newInstanceIntent(context: Context, barcodeScanType: ParseBarcodeScanType,
                              barcodeScanCodeType: BarcodeScanCodeType, fieldName: String, eventName: String,
                              promptText: String, useBarcodeToolbarCaptureActivity: Boolean, toolbarColors: BarcodeToolbarColors?): Intent {
            return Intent(context, BarcodeScanActivity::class.java).apply {
                putExtra(BARCODE_SCAN_TYPE, barcodeScanType.type)
                putExtra(BARCODE_SCAN_CODE_TYPE, barcodeScanCodeType.type)
                putExtra(BARCODE_PROMPT_TEXT, promptText)
                putExtra(FIELD_NAME_EXTRA, fieldName)
                putExtra(EVENT_NAME_EXTRA, eventName)
                putExtra(USE_BARCODE_TOOLBAR_CAPTURE_ACTIVITY, useBarcodeToolbarCaptureActivity)
                putExtra(TOOLBAR_COLOR_OBJECT, toolbarColors)
            }
        }
    }

    private lateinit var mViewBinding: ActivityBarcodeScanBinding
    private var promptText: String? = null
    private var useBarcodeToolbarCaptureActivity = false

    /**
     * Registered as a property initializer so it happens during construction, because AndroidX
     * requires registration before the activity reaches STARTED.
     */
    private val barCodeLauncher = registerForActivityResult(ScanContract()) { result ->
        onBarCodeResult(result)
    }

    private val cameraPermissionRequestUseCase = CameraPermissionRequestUseCase(
        activityResultCaller = this,
        dialogDisplayer = this,
        dialogListener = this,
        stringResources = CameraPermissionRequestStringResources(
            dialogMessageStringResId = R.string.barcode_camera_permission_rationale,
            dialogPositiveStringResId = R.string.barcode_okay_button,
        ),
        onPermissionGranted = { startBarcodeScanner() }
    )

    private var barcodeScanType = ParseBarcodeScanType.Default
    private var scanCodeType = BarcodeScanCodeType.ALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewBinding = ActivityBarcodeScanBinding.inflate(layoutInflater)
        setContentView(mViewBinding.root)

        // A missing extra reads as 0. The factory methods always put this extra.
        barcodeScanType = ParseBarcodeScanType.fromInt(intent.getIntExtra(BARCODE_SCAN_TYPE, 0))
        scanCodeType = BarcodeScanCodeType.fromInt(intent.getIntExtra(BARCODE_SCAN_CODE_TYPE, BarcodeScanCodeType.ALL.type))
        promptText = intent.getStringExtra(BARCODE_PROMPT_TEXT)
        useBarcodeToolbarCaptureActivity = intent.getBooleanExtra(USE_BARCODE_TOOLBAR_CAPTURE_ACTIVITY, false)

        // finish() does not return from onCreate, so setParsingText below still runs; the binding
        // is inflated above, so the views exist.
        if (!hasCameraFeature()) {
            Toast.makeText(this, R.string.no_available_camera, Toast.LENGTH_LONG).show()
            setResultAndFinish(Activity.RESULT_CANCELED, null)
        }

        setParsingText()
    }

    /**
     * Paired with removeSubscriber in onPause, so repository callbacks only reach a resumed
     * activity. Scanning starts only through showBarcodeScanner, which this class never calls
     * itself.
     */
    override fun onResume() {
        super.onResume()
        ParseBarcodeRepository.updateSubscriberUi(this)
    }

    private fun showProgressViews() {
        mViewBinding.parsingProgressBar.visibility = View.VISIBLE
        mViewBinding.parsingText.visibility = View.VISIBLE
    }

    private fun hideProgressViews() {
        mViewBinding.parsingProgressBar.visibility = View.GONE
        mViewBinding.parsingText.visibility = View.GONE
    }

    private fun hasCameraFeature() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    private fun launchUnableToScanDialog() {
        // Showing a fragment after state is saved throws IllegalStateException. In that case, or
        // while finishing, no dialog appears and nothing restarts the scanner.
        if (shouldAttemptFragmentTransaction() && !isFinishing) {
            hideProgressViews()
            val typedValue = TypedValue()
            theme.resolveAttribute(com.afollestad.materialdialogs.R.attr.colorAccent, typedValue, true)
            BarcodeDialogFragment
                .Builder(this, UNABLE_TO_SCAN_DIALOG_REQUEST_CODE, typedValue.data, typedValue.data)
                .message(resources.getString(R.string.unable_to_scan))
                .positiveButton(R.string.barcode_okay_button)
                .cancelable(false)
                .build()
                .show(supportFragmentManager, null)
        }
    }

    private fun startBarcodeScanner() {
        if (hasAndroidPermission(Manifest.permission.CAMERA)) {
            val barcodeTypes = when(scanCodeType) {
                BarcodeScanCodeType.QRCODE -> QRCODE_TYPES
                BarcodeScanCodeType.BARCODE -> BARCODE_TYPES
                else -> ALL_SUPPORTED_BARCODE_TYPES
            }
            val scanOptions = ScanOptions().apply {
                setDesiredBarcodeFormats(barcodeTypes)
                // Only quote characters at either end are stripped, so "\"Scan it\"" becomes Scan
                // it. A null prompt is passed through as null.
                setPrompt(promptText?.trim('"'))
                setCameraId(0)
                setBeepEnabled(false)
                setOrientationLocked(false)
                setBarcodeImageEnabled(false)
                addExtra("SCAN_TYPE", 2)
            }
            if (useBarcodeToolbarCaptureActivity) {
                // If the colors extra is absent, the default capture activity is used even when
                // the toolbar flag is set.
                getBarcodeToolbarColors()?.let {
                    scanOptions.setCaptureActivity(BarcodeToolbarCaptureActivity::class.java)
                    scanOptions.addExtra("TOOLBAR_ICON_TINT_DAY", it.toolbarIconTintDay)
                    scanOptions.addExtra("TOOLBAR_ICON_TINT_NIGHT", it.toolbarIconTintNight)
                    scanOptions.addExtra("TOOLBAR_BACKGROUND_COLOR_DAY", it.toolbarBackgroundColorDay)
                    scanOptions.addExtra("TOOLBAR_BACKGROUND_COLOR_NIGHT", it.toolbarBackgroundColorNight)
                }
            }
            barCodeLauncher.launch(scanOptions)
        } else {
            // Without CAMERA permission nothing is launched here, and the use case takes over.
            cameraPermissionRequestUseCase.run(this)
        }
    }

    private fun shouldAttemptFragmentTransaction() = !supportFragmentManager.isStateSaved && !supportFragmentManager.isDestroyed

    private fun onBarCodeResult(result: ScanIntentResult) {
        // Null contents means the scan returned no code, for example when the user backs out.
        if(result.contents != null) {
            makeBarcodeScanRequest(result.contents)
        } else {
            setResultAndFinish(RESULT_CANCELED, null)
        }
    }

    /**
     * Request code 1 is reserved for the unable-to-scan dialog, and every other code is handed to
     * the permission use case, so dialog codes must not collide with it.
     */
    override fun onDialogFinished(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            UNABLE_TO_SCAN_DIALOG_REQUEST_CODE -> {
                startBarcodeScanner()
            }
            else -> {
                // The lambda runs when the permission flow ends without access, and the activity
                // then finishes as cancelled.
                cameraPermissionRequestUseCase.handleDialogResult(this, requestCode, resultCode) {
                    setResultAndFinish(RESULT_CANCELED, null)
                }
            }
        }
    }

    /**
     * canonicalName is null for local or anonymous classes, hence the fallback.
     */
    override fun getListenerTag(): String = javaClass.canonicalName ?: "BarcodeScanActivity"

    private fun makeBarcodeScanRequest(barcode: String) {
        // The application class must implement RequestProcessorClient, or this throws.
        val requestProcessorClient = this.application as? RequestProcessorClient ?: throw IllegalStateException("Not able to get instance of RequestProcessorClient")
        ParseBarcodeRepository.prepareForNewRequest(this, barcodeScanType)
        val requestProcessor = requestProcessorClient.requestProcessor
        // Throws NullPointerException when the client has no build config helper.
        val buildConfigHelper = requestProcessorClient.buildConfigHelper!!

        val request = ParseBarcodeScanRequest(buildConfigHelper, barcode, barcodeScanType)
        val handler = Handler(Looper.getMainLooper())
        val listener = ParseBarcodeScanRequestListener(handler)
        request.listener = listener

        // When getRequestProcessor returns null, no request is queued.
        requestProcessor?.queueRequest(request)
    }

    override fun onPause() {
        ParseBarcodeRepository.removeSubscriber()
        super.onPause()
    }

    /**
     * Failure is retried by reopening the scanner after the toast.
     */
    override fun showRequestFailed() {
        Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show()
        startBarcodeScanner()
    }

    override fun showValidBarcodeReceived(parsedBarcode: String) {
        setParsedBarcodeResultAndFinish(parsedBarcode)
    }

    override fun showInvalidBarcodeReceived() {
        // Hides progress even when launchUnableToScanDialog skips the dialog because state is
        // saved.
        hideProgressViews()
        launchUnableToScanDialog()
    }

    override fun showRequestInProgress() {
        showProgressViews()
    }

    override fun showBarcodeScanner() {
        startBarcodeScanner()
    }

    override fun showFragmentDialog(dialog: DialogFragment) {
        dialog.show(supportFragmentManager, null)
    }

    /**
     * Field and event names from the launching intent are echoed back so the caller can tell which
     * field the result belongs to.
     */
    private fun setParsedBarcodeResultAndFinish(parsedBarcode: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(BARCODE_SCAN_RESULT, parsedBarcode)
        resultIntent.putExtra(FIELD_NAME_EXTRA, intent.getStringExtra(FIELD_NAME_EXTRA))
        resultIntent.putExtra(EVENT_NAME_EXTRA, intent.getStringExtra(EVENT_NAME_EXTRA))
        setResultAndFinish(RESULT_OK, resultIntent)
    }

    /**
     * Every exit, both OK and cancelled, goes through here, so the repository is always reset
     * before finishing.
     */
    private fun setResultAndFinish(resultCode: Int, result: Intent?) {
        ParseBarcodeRepository.resetRepo()
        setResult(resultCode, result)
        finish()
    }

    private fun setParsingText() {
        mViewBinding.parsingText.text = getString(
            when(scanCodeType) {
                BarcodeScanCodeType.QRCODE -> R.string.scanning_qr
                BarcodeScanCodeType.BARCODE -> R.string.scanning_barcode
                BarcodeScanCodeType.ALL -> R.string.scanning_code
            }
        )
    }

    private fun getBarcodeToolbarColors(): BarcodeToolbarColors? {
        // The typed getParcelableExtra overload exists from API 33, and older versions use the
        // deprecated untyped one.
        return if (BaseVersionUtils.isVersionAtLeast13()) {
            intent.getParcelableExtra(TOOLBAR_COLOR_OBJECT, BarcodeToolbarColors::class.java)
        } else {
            intent.getParcelableExtra<BarcodeToolbarColors>(TOOLBAR_COLOR_OBJECT)
        }
    }
}
