/*
 * Base type for native-bridge features. Each subclass names its enum entry, which supplies the
 * support flag and the non-null-data flag, and implements performAction, which reports its result
 * through the completion callback. getErrorResponse builds a failure response tagged with that
 * entry.
 */
package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

import org.json.JSONException
import org.json.JSONObject

abstract class BaseNativeBridgeFeature {
    abstract val featureEnum: NativeBridgeFeatureEnum

    /**
     * The data argument is nullable, and implementations may throw JSONException while reading it.
     */
    @Throws(JSONException::class)
    abstract fun performAction(
        javaScriptInterface: NativeBridgeClientFeature,
        data: JSONObject?,
        completion: (NativeBridgeFeatureResponse) -> Unit
    )

    /**
     * Read from featureEnum on each access rather than stored.
     */
    val isSupported: Boolean
        get() = featureEnum.isSupported

    fun requiresNonNullData(): Boolean = featureEnum.requiresNonNullData

    fun getErrorResponse(errorMessage: String): NativeBridgeFeatureResponse {
        // For example, "Missing key" becomes "Missing key in featureEnum=X", where X is the
        // entry's string form.
        return NativeBridgeFeatureResponse.createErrorResponse(
            errorMessage + " in featureEnum=$featureEnum"
        )
    }
}
