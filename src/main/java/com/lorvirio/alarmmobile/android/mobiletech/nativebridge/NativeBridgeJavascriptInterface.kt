/*
 * Receives JSON messages from page JavaScript in a WebView, dispatches each one to a feature
 * chosen by its "action" field, and answers by running a JavaScript call that resolves the page's
 * promise with the feature's result or an error. Features call back into this class through the
 * NativeBridgeClientFeature methods, which forward to either the web view handler or a lazily
 * created BLE handler. After destroy(), incoming messages, JavaScript execution and BLE scan start
 * and stop are ignored. Calls routed through the cleared handler reference do nothing, while BLE
 * handler calls are not gated.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import android.bluetooth.le.ScanCallback
import android.content.Context
import android.webkit.JavascriptInterface

import com.lorvirio.alarmmobile.android.mobiletech.MainActivity
import com.lorvirio.alarmmobile.android.mobiletech.MobileTechLogger
import com.lorvirio.alarmmobile.android.mobiletech.ble.BleListener
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleCameraInstallSubAction
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoScanResult
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.NativeBridgeFeatureFactory
import com.lorvirio.alarmmobile.android.mobiletech.util.GsonWrapper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class NativeBridgeJavascriptInterface(
	webViewFragment: NativeBridgeHandler?,
	activity: MainActivity,
	context: Context,
) : NativeBridgeClientFeature {

	companion object {

		/**
		 * The "{data}" placeholder is replaced by the whole response object, e.g. id "7" with data
		 * {"a":1} becomes mtNativeBridge.resolvePromise({"returnPromiseId":"7","data":{"a":1}}).
		 */
		private const val PROMISE_RESOLVE_PATH = "mtNativeBridge.resolvePromise({data})"
		private const val PROMISE_RESOLVE_DATA_REPLACE_TEMPLATE = "{data}"

	}

	/**
	 * Built on first access from the constructor's activity and context; the type is nullable, but
	 * this initializer never yields null.
	 */
	val bleHandler: BleNativeBridgeHandler? by lazy {
		BleNativeBridgeHandlerImpl(
			activity = activity,
			context = context,
		)
	}

	@Volatile
	private var webViewFragment = webViewFragment

	@Volatile
	private var isDisposed: Boolean = false

	fun destroy() {
		isDisposed = true
		webViewFragment = null
	}

	/**
	 * Expects {"action":..., "data":..., "returnPromiseId":...}. Every failure is funnelled into
	 * the catch, which answers the page with an error response built from the exception message.
	 */
	@JavascriptInterface
	fun postMessage(json: String?) {
		if (!isDisposed) {
			MobileTechLogger.d(json)
			
			// Declared outside the try so the catch can use whatever id was read before the
			// failure. A null, empty or unparsable message fails before the id is read, so the
			// error is only logged.
			var promiseId = ""
			// Set by the completion so that an exception thrown after a synchronous completion
			// does not resolve the same promise twice.
			var promiseResolved = false
			try {
				// Check for null or empty input and throw exception.
				if (json.isNullOrEmpty()) {
					throw Exception("Null or empty Json passed to NativeBridge.")
				}
				
				// Create Message data.
				val jsonObject = JSONObject(json)
				val functionName = jsonObject.optString("action", "")
				val featureEnum = NativeBridgeFeatureEnum.Converter.fromString(functionName)
				
				// optString gives "" for a missing key and the text "null" for a JSON null, which
				// is why both cases are checked below.
				val dataJson: String? = jsonObject.optString("data")
				promiseId = jsonObject.optString("returnPromiseId")
				
				// Require feature action.
				if (featureEnum == null) {
					throw Exception("No feature defined in message.")
				}
				
				// Attempt to create data object.
				val dataObject = if (dataJson.isNullOrEmpty() || "null" == dataJson) {
					null
				} else {
					try {
						JSONObject(dataJson)
					} catch (e: Exception) {
						MobileTechLogger.e(e, e.message)
						throw Exception("Error while parsing data passed to App.")
					}
				}
				
				// Attempt to execute feature function.
				MobileTechLogger.d("Attempting to execute feature=$featureEnum")
				// A null lookup result falls into the run block and becomes an error response.
				NativeBridgeFeatureFactory.getFeatureForEnum(featureEnum)?.also { feature ->
					// Ensure null data is not passed for features that require non null.
					if (feature.requiresNonNullData() && dataObject == null) {
						throw Exception("No data defined for feature that requires it, featureEnum=$featureEnum")
					}
					
					// The completion may run later; promiseResolved only prevents a double resolve
					// when it ran before an exception.
					feature.performAction(
						javaScriptInterface = this,
						data = dataObject,
						completion = {
							resolvePromise(
								promiseId = promiseId,
								featureResponse = it,
								messageJson = json
							)
							promiseResolved = true
						}
					)
				} ?: run {
					throw Exception("No feature defined for featureEnum=$featureEnum")
				}
			} catch (e: Exception) {
				val errorResponse = NativeBridgeFeatureResponse.createErrorResponse(e.message)
				
				// Resolve promise if not already done so.
				if (!promiseResolved) {
					resolvePromise(
						promiseId = promiseId,
						featureResponse = errorResponse,
						messageJson = json
					)
				}
				
				// If for some reason a promise id is not defined, hit the logs hard with the exception.
				if (promiseId.isEmpty()) {
					MobileTechLogger.e(e, "Error while processing NativeBridge data.")
				}
			}
		}
	}

	/**
	 * Without a promise id nothing is sent to the page, because the JavaScript side has no way to
	 * match the answer.
	 */
	private fun resolvePromise(
		promiseId: String?,
		featureResponse: NativeBridgeFeatureResponse?,
		messageJson: String?
	) {
		if (!promiseId.isNullOrEmpty()) {
			val responseData = featureResponse?.data
			
			// Include error details if present.
			var errorMessage = featureResponse?.errorMessage
			// For example, "No feature defined in message." becomes "Native App: No feature
			// defined in message.; messageData=<original json>".
			if (errorMessage?.isNotEmpty() == true) {
				MobileTechLogger.e(errorMessage)
				errorMessage = "Native App: $errorMessage; messageData=$messageJson"
			}
			
			// Format the JsonObject.
			val jsonObject = JSONObject()
			try {
				jsonObject.put("returnPromiseId", promiseId)
				
				// Include Json data if present.
				if (responseData != null) {
					val dataJson = GsonWrapper.toJson(responseData)
					jsonObject.put(
						"data",
						if ((responseData is List<*>) || (responseData is Array<*>)) {
							JSONArray(dataJson)
						} else {
							JSONObject(dataJson)
						}
					)
				}
				
				// Include error details.
				jsonObject.put("error", errorMessage)
				
				// Resolve Promise with Json data.
				val dataString = jsonObject.toString()
				val resolvePromiseJsCode = PROMISE_RESOLVE_PATH.replace(
					PROMISE_RESOLVE_DATA_REPLACE_TEMPLATE,
					dataString
				)
				
				executeJavaScriptCode(resolvePromiseJsCode)
			} catch (e: JSONException) {
				MobileTechLogger.e(e.message)
			}
		} else {
			MobileTechLogger.e("No promiseId defined for resolving promise to WebView.")
		}
	}

	/**
	 * Checks the flag so that no script is run against a page that is being torn down.
	 */
	override fun executeJavaScriptCode(code: String) {
		if (!isDisposed) {
			webViewFragment?.executeJavaScriptCode(code)
		}
	}

	override fun executeAreNotificationsEnabled(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		webViewFragment?.executeAreNotificationsEnabled(completion)
	}

	override fun executeEnableNotifications(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		webViewFragment?.executeEnableNotifications(completion)
	}

	override fun executeGetDeviceData(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		webViewFragment?.executeGetDeviceData(completion)
	}

	/**
	 * Adapts the scan start outcome to a completion, wrapping true or false in FlexIoScanResult;
	 * the scan results themselves go to scanCallback.
	 */
	override fun startBleScan(
		options: FlexIoBleScanOptions,
		scanCallback: ScanCallback,
		completion: ((NativeBridgeFeatureResponse) -> Unit)
	) {
		if (!isDisposed) {
			val resolvePromise: (Boolean) -> Unit = {
				completion(
					NativeBridgeFeatureResponse(
						FlexIoScanResult(it),
						null
					)
				)
			}
			
			val bleListener: BleListener = object : BleListener {
				override fun onStartScanSuccessful() {
					resolvePromise(true)
				}
				
				override fun onStartScanUnsuccessful() {
					resolvePromise(false)
				}
			}
			
			webViewFragment?.startBleScan(options, scanCallback, bleListener)
		}
	}

	override fun stopBleScan() {
		if (!isDisposed) {
			webViewFragment?.stopBleScan()
		}
	}

	override fun setUiPreferences(isDarkMode: Boolean) {
		webViewFragment?.setUiPreferences(isDarkMode)
	}

	override fun executeGetBluetoothStatus(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		bleHandler?.executeGetBluetoothStatus(completion)
	}

	override fun executeRequestBluetoothPerms(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		bleHandler?.executeRequestBluetoothPerms(completion)
	}

	/**
	 * Each sub-action maps to one BLE handler call that owns the completion. The exceptions are
	 * disconnect, which completes immediately with an empty response, and Unknown, which completes
	 * with an error.
	 */
	override fun executeBleCameraInstallation(
		completion: ((NativeBridgeFeatureResponse) -> Unit),
		subAction: BleCameraInstallSubAction
	) {
		when (subAction) {
			is BleCameraInstallSubAction.BlePasswordReceived -> {
				bleHandler?.executeOnBluetoothPasswordReceived(
					completion = completion,
					blePassword = subAction.blePassword
				)
			}
			is BleCameraInstallSubAction.ConnectCameraToWifi -> {
				bleHandler?.executeConnectToNetwork(
					completion = completion,
					wifiData = subAction.wifiData
				)
			}
			is BleCameraInstallSubAction.ConnectToCameraGatt -> {
				bleHandler?.executeConnectToGatt(
					completion = completion,
					cameraResult = subAction.scanResult
				)
			}
			BleCameraInstallSubAction.DisconnectFromCameraGatt -> {
				bleHandler?.executeDisconnectFromGatt()
				completion(NativeBridgeFeatureResponse(null))
			}
			BleCameraInstallSubAction.ScanForCameras -> {
				bleHandler?.executeScanForCameras(completion)
			}
			BleCameraInstallSubAction.ScanNetworksFromCamera -> {
				bleHandler?.executeScanForNetworks(completion)
			}
			BleCameraInstallSubAction.Unknown -> {
				completion(NativeBridgeFeatureResponse.createErrorResponse("Unknown sub action"))
			}
		}
	}

	override fun executeGetSupportedSubActions(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		bleHandler?.executeGetSupportedSubActions(completion)
	}

	override fun executeOpenPermissionSettings(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		bleHandler?.executeOpenPermissionSettings(completion)
	}

	override fun executeEnableBluetooth(completion: ((NativeBridgeFeatureResponse) -> Unit)) {
		bleHandler?.executeEnableBluetooth(completion)
	}
}
