/*
 * Routes the BT_OPEN_PERM_SETTINGS feature to the client's permission settings action, passing the
 * completion callback through unchanged.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.bluetooth

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class OpenBluetoothPermissionSettings : BaseNativeBridgeFeature() {

    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.BT_OPEN_PERM_SETTINGS

    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (NativeBridgeFeatureResponse) -> Unit
    ) {
        // The client method called here has no Bluetooth in its name and takes no data; incoming
        // JSON is ignored, and the client decides when completion fires.
        javaScriptInterface.executeOpenPermissionSettings(completion)
    }
}
