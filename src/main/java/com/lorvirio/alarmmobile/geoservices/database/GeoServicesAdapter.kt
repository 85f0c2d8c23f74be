/*
 * Contract for the geofence enabled flag and password, each clearable separately.
 */
package com.lorvirio.alarmmobile.geoservices.database

interface GeoServicesAdapter {

    var geoFenceIsEnabled: Boolean

    fun clearGeoFenceIsEnabled()

    var geoFencePassword: String?

    fun clearGeoFencePassword()
}
