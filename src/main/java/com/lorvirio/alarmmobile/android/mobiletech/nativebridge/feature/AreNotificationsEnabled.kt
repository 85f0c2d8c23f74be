/*
 * Bridge feature that answers the web page's question about notification status by passing the
 * request to the client interface. It ignores the JSON payload, and the caller gets an answer only
 * when executeAreNotificationsEnabled invokes the completion it is handed.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class AreNotificationsEnabled : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        javaScriptInterface.executeAreNotificationsEnabled(completion)
    }

    /**
     * Ties this handler to ARE_NOTIFICATIONS_ENABLED.
     */
    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.ARE_NOTIFICATIONS_ENABLED
}
