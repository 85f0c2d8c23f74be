/*
 * Bridge feature that passes the page's dark-mode choice to the client interface.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class SetUiPreferences : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        // Null data means light mode (false); when data is present, getBoolean throws
        // JSONException if "dark_mode" is missing or is neither a boolean nor a "true"/"false"
        // string, rather than falling back to false.
        val isDarkMode = data?.getBoolean("dark_mode") ?: false
        javaScriptInterface.setUiPreferences(isDarkMode)
    }

    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.SET_UI_PREFERENCES
}
