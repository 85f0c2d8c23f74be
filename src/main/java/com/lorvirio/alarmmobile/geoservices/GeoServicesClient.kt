/*
 * Declares what a geo services backend must supply: a Context and builders for fence sync and
 * fence crossed requests, each typed by its response. It also exposes an update callback that
 * takes a response with an optional Bundle, and an optional GeoServicesAdapter.
 */
package com.lorvirio.alarmmobile.geoservices

import android.content.Context
import android.os.Bundle

import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest
import com.lorvirio.alarmmobile.geoservices.database.GeoServicesAdapter
import com.lorvirio.alarmmobile.geoservices.request.FenceCrossedRequestData
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse

/**
 * Catch-all interface for any geo service calls.
 */
interface GeoServicesClient {
    val context: Context

    fun <T : BaseGeoFenceResponse?> buildFenceSyncRequest(): BaseRequest<T>
    fun <T : BaseGeoFenceResponse?> buildFenceCrossedRequest(fenceCrossedRequestData: FenceCrossedRequestData?): BaseRequest<T>

    fun onUpdate(response: BaseGeoFenceResponse?, extraData: Bundle?)
    val geoServicesAdapter: GeoServicesAdapter?
}
