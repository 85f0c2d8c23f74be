/*
 * Base for geofence action requests that posts the device credentials on construction and never
 * checks responses for off-site status.
 */
package com.lorvirio.alarmmobile.geoservices.request

import com.lorvirio.alarmmobile.core.webservice.request.BaseActionRequest
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse

abstract class BaseGeoFenceRequest<T : BaseGeoFenceResponse>(
        deviceUid: String,
        haiku: String,
        password: String?
) : BaseActionRequest<T>() {

    override fun shouldCheckOffSite(response: T) = false

    init {
        setPostData("DeviceUid", deviceUid)
        setPostData("Haiku", haiku)
        // A null or empty password is left out of the post data.
        if (!password.isNullOrEmpty()) setPostData("Password", password)
    }
}
