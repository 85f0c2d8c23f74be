/*
 * Bridge feature for one step of BLE camera installation. It turns the JSON payload into a
 * BleCameraInstallSubAction and hands that, together with the completion, to the client interface,
 * which sends the response.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature.ble

import com.lorvirio.alarmmobile.android.mobiletech.ble.data.BleCameraInstallSubAction
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import org.json.JSONObject

class BleCameraInstallation : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        // Null data, or a null from getSubActionFromString, becomes Unknown, so the client always
        // receives a non-null sub-action.
        val subAction: BleCameraInstallSubAction = data?.let { BleCameraInstallSubAction.getSubActionFromString(it) } ?: BleCameraInstallSubAction.Unknown
        return javaScriptInterface.executeBleCameraInstallation(completion, subAction)
    }

    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.BLE_CAMERA_INSTALLATION
}
