package com.lorvirio.alarmmobile.geoservices.response

/**
 * The answer to a fence sync request: the device's fences.
 */
open class FenceSyncResponse : BaseGeoFenceResponse() {
    var geoFencesList: List<GeoFenceItem> = emptyList()
}
