/*
 * Bridge feature that forwards a request to turn on notifications to the client interface and
 * ignores any JSON payload.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class EnableNotifications : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        // The completion is passed through untouched, so the caller gets a response only if and
        // when executeEnableNotifications calls it.
        javaScriptInterface.executeEnableNotifications(completion)
    }

    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.ENABLE_NOTIFICATIONS
}
