/*
 * Concrete listener that feeds successful geofence responses into GeofenceManager and disables it
 * on authentication failure.
 */
package com.lorvirio.alarmmobile.geoservices.listener

import com.lorvirio.alarmmobile.geoservices.GeofenceManager
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse
import com.lorvirio.alarmmobile.geoservices.response.FenceSyncResponse

open class GeoServicesClientRequestListener<T : BaseGeoFenceResponse>
    : BaseGeoFenceRequestListener<T>() {

    override fun notifySuccess(response: T) {
        // Only fence-sync responses replace the stored fence list, and every successful response
        // is then passed on with the extra bundle.
        if (response is FenceSyncResponse) GeofenceManager.update(response.geoFencesList)
        GeofenceManager.handleUpdate(response, extraData)
    }

    override fun notifyAuthenticationFailure(response: T) {
        GeofenceManager.disable(true)
    }
}
