package com.lorvirio.alarmmobile.geoservices.geofencetransitions

import android.location.Location
import com.google.android.gms.location.Geofence

/**
 * A geofence transition as Play services reported it.
 */
data class GeofenceTransitionEvent(
    val triggeringLocation: Location?,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
)
