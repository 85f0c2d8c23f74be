/*
 * Bridge feature that asks the client interface which BLE sub-actions it can perform; the payload
 * is ignored and executeGetSupportedSubActions must call the completion with the answer.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class BleSupportedSubActions : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        javaScriptInterface.executeGetSupportedSubActions(completion)
    }

    override val featureEnum: NativeBridgeFeatureEnum get() = NativeBridgeFeatureEnum.BLE_GET_SUPPORTED_SUB_ACTIONS
}
