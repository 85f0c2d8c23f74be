/*
 * Open base for responses, holding an integer result status that is 0 until something sets it.
 */
package com.lorvirio.alarmmobile.geoservices.response

open class BaseGeoFenceResponse {
    var resultStatus: Int = 0
}
