package com.lorvirio.alarmmobile.android.mobiletech.nativebridge

/**
 * Native Bridge class for messages & data
 * returned back to JavaScript from native calls.
 *
 * @property data - data payload to be returned
 * @property errorMessage - errorMessage if action fails
 */
class NativeBridgeFeatureResponse @JvmOverloads constructor(var data: Any?, var errorMessage: String? = null) {
    companion object {
        /**
         * Generate and return a feature response with the provided error message
         *
         * @return a feature response with the provided error message
         */
        @JvmStatic
        fun createErrorResponse(errorMessage: String?): NativeBridgeFeatureResponse {
            // An error response always has null data. A non-null errorMessage is what marks the
            // failure.
            return NativeBridgeFeatureResponse(null, errorMessage)
        }
    }
}
