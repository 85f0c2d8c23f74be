/*
 * Bridge feature that returns the messaging token currently held by MtFirebaseMessagingService. It
 * answers on the calling thread and ignores the payload.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeClientFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureResponse
import com.lorvirio.alarmmobile.android.mobiletech.notifications.GetDeviceTokenResult
import com.lorvirio.alarmmobile.android.mobiletech.notifications.MtFirebaseMessagingService
import org.json.JSONObject

class GetDeviceToken : BaseNativeBridgeFeature() {
    override fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (response: NativeBridgeFeatureResponse) -> Unit
    ) {
        // Reading under fcmTokenLock keeps this read from interleaving with other code
        // synchronized on the same lock; because completion runs inside the block, the lock stays
        // held until the callback returns.
        synchronized(MtFirebaseMessagingService.fcmTokenLock) {
            completion(NativeBridgeFeatureResponse(GetDeviceTokenResult(MtFirebaseMessagingService.fcmToken)))
        }
    }

    override val featureEnum: NativeBridgeFeatureEnum
        get() = NativeBridgeFeatureEnum.GET_DEVICE_TOKEN
}
