/*
 * Bridge feature that tells the web page which actions this device can run, answering at once
 * without touching the client interface.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class GetAvailableActions : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        // The factory keeps only enum entries whose isSupported is true and returns their value
        // strings, so an unsupported feature is left out even though the factory still builds a
        // handler for it.
        val supportedFeatures = NativeBridgeFeatureFactory.getSupportedFeatures()
        // Null fills the slot that FlexIoStartBleScan uses for an error message.
        completion(NativeBridgeFeatureResponse(supportedFeatures, null))
    }

    override val featureEnum: NativeBridgeFeatureEnum get() = NativeBridgeFeatureEnum.GET_AVAILABLE_ACTIONS
}
