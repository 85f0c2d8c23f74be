/*
 * Starts a BLE scan for the web page and streams each match back as JavaScript. Options parsed
 * from the payload drive both the scan and the conversion of its results. A per-request
 * ScanCallback turns each useful advertisement into a JSON string, splices it into a JavaScript
 * template taken from the options and runs it through the client interface. The completion is
 * reserved for start-up outcomes: the callback uses it when the scan fails to start, and the same
 * completion goes to startBleScan along with the callback.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.lorvirio.alarmmobile.android.mobiletech.MobileTechLogger
import com.lorvirio.alarmmobile.android.mobiletech.ble.FlexIoResultHandler
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoBleScanOptions
import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoScanResult
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import com.lorvirio.alarmmobile.android.mobiletech.util.GsonWrapper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class FlexIoStartBleScan : BaseNativeBridgeFeature() {
    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.START_BLE_SCAN

    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        // With null data the body is skipped, so no scan starts and completion is not called from
        // here.
        data?.let {
            // Built once per request and captured by the callback, so every result is filtered and
            // formatted with the same options.
            val flexIoBleScanOptions = FlexIoBleScanOptions.newInstance(data)

            val scanCallback: ScanCallback = object : ScanCallback() {
                /**
                 * Callback when a BLE advertisement has been found.
                 *
                 * @param callbackType Determines how this callback was triggered. Could be one of
                 * [ScanSettings.CALLBACK_TYPE_ALL_MATCHES],
                 * [ScanSettings.CALLBACK_TYPE_FIRST_MATCH] or
                 * [ScanSettings.CALLBACK_TYPE_MATCH_LOST].
                 * @param result A Bluetooth LE scan result.
                 */
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    super.onScanResult(callbackType, result)

                    // A new FlexIoResultHandler is created for each advertisement; a null return
                    // drops the result, and nothing reaches the page.
                    FlexIoResultHandler().getBleReturnObject(flexIoBleScanOptions, result)?.let { data ->
                        val returnObject = JSONObject()
                        try {
                            val jsonData: String = GsonWrapper.toJson(data)
                            MobileTechLogger.d("jsonData = $jsonData")
                            returnObject.put("data", jsonData)
                            // format the javascript to be executed
                            val formattedJavascriptFunction: String = flexIoBleScanOptions.javascriptReturnMethodName.replace(flexIoBleScanOptions.replaceToken, jsonData, false)
                            MobileTechLogger.d("Returned javascript function = $formattedJavascriptFunction")
                            // String.replace swaps every case-sensitive occurrence of
                            // replaceToken. For example, template onDevice(#) with token # and
                            // JSON {"id":1} runs onDevice({"id":1}). Results therefore arrive
                            // through the page's own function, not through completion.
                            javaScriptInterface.executeJavaScriptCode(formattedJavascriptFunction)
                        } catch (jsone: JSONException) {
                            // Only JSONException, which put can raise, is caught; the message is
                            // logged and this advertisement's JavaScript is not run.
                            MobileTechLogger.d(jsone.message)
                        }
                    }
                }

                /**
                 * Callback when scan could not be started.
                 *
                 * @param errorCode The callback Error Code.
                 */
                override fun onScanFailed(errorCode: Int) {
                    super.onScanFailed(errorCode)

                    // Any code not listed below returns without calling completion, so the page
                    // gets no reply for it.
                    when (errorCode) {
                        // A scan that is already running counts as success, so the page is told
                        // true rather than receiving an error.
                        SCAN_FAILED_ALREADY_STARTED -> completion(NativeBridgeFeatureResponse(FlexIoScanResult(true)))
                        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
                        SCAN_FAILED_INTERNAL_ERROR,
                        SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                            // Locale.ENGLISH keeps the number in ASCII digits whatever the device
                            // language; SCAN_FAILED_INTERNAL_ERROR (3) gives "...Error code: 3".
                            val errorMessage = String.format(
                                Locale.ENGLISH,
                                "There was an error starting the scan. Error code: %d",
                                errorCode)
                            MobileTechLogger.e(errorMessage)
                            completion(NativeBridgeFeatureResponse(FlexIoScanResult(false), errorMessage))
                        }
                        else -> return
                    }
                }
            }

            javaScriptInterface.startBleScan(flexIoBleScanOptions, scanCallback, completion)
        }
    }
}
