/*
 * Callback contract for geofence request outcomes: a relevance test by request class name, plus
 * success, authentication-failure and HTTP-failure handlers that each receive the extra bundle.
 */
package com.lorvirio.alarmmobile.geoservices.listener

import android.os.Bundle

import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse

interface GeoFenceDelegate {
    fun isGeoFenceUpdateRelevant(requestClass: String): Boolean
    fun <T : BaseGeoFenceResponse> handleSuccess(response: T, extraData: Bundle)
    fun <T : BaseGeoFenceResponse> handleAuthenticationFailure(response: T, extraData: Bundle)
    fun handleHttpRequestFailed(extraData: Bundle)
}
