/*
 * Bridge feature that forwards a device-data request to the client interface and ignores the JSON
 * payload; executeGetDeviceData owns the completion and decides when, and with what, the web page
 * is answered.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class GetDeviceData : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        javaScriptInterface.executeGetDeviceData(completion)
    }

    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.GET_DEVICE_DATA
}
