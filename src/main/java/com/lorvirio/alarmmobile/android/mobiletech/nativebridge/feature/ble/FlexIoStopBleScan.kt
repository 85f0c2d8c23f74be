/*
 * Bridge feature that stops the running BLE scan and reports the result to the web page, ignoring
 * the payload.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble

import com.lorvirio.alarmmobile.android.mobiletech.ble.data.FlexIoScanResult
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class FlexIoStopBleScan : BaseNativeBridgeFeature() {
    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.STOP_BLE_SCAN

    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        javaScriptInterface.stopBleScan()
        // The reply is sent synchronously once stopBleScan returns and is always
        // FlexIoScanResult(true).
        completion.invoke(NativeBridgeFeatureResponse(FlexIoScanResult(true)))
    }
}
