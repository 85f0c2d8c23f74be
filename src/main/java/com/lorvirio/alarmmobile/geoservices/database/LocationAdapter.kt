/*
 * Storage contract for geofence state: an "added" flag, three GeoFenceItem lists (general, out and
 * in), and the last known Location. The flag and each list can be saved, read and cleared. The
 * list save methods also accept null.
 */
package com.lorvirio.alarmmobile.geoservices.database

import android.location.Location

import com.lorvirio.alarmmobile.geoservices.response.GeoFenceItem

interface LocationAdapter {

    fun saveGeoFencesAdded(added: Boolean)

    fun getGeoFencesAdded(): Boolean

    fun clearGeoFencesAdded()

    fun getGeoFences(): List<GeoFenceItem>

    fun saveGeoFences(geofences: List<GeoFenceItem>?)

    fun clearGeoFences()

    fun getOutGeoFences(): List<GeoFenceItem>

    fun saveOutGeoFences(geofences: List<GeoFenceItem>?)

    fun clearOutGeoFences()

    fun getInGeoFences(): List<GeoFenceItem>

    fun saveInGeoFences(geofences: List<GeoFenceItem>?)

    fun clearInGeoFences()

    fun getLastLocation(): Location

    fun saveLastLocation(lastLocation: Location)
}
