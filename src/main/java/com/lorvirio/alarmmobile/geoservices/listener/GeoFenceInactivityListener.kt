/*
 * Single callback for a geofence timing out from inactivity; the event may be null.
 */
package com.lorvirio.alarmmobile.geoservices.listener

import com.lorvirio.alarmmobile.geoservices.geofencetransitions.GeofenceTransitionEvent

interface GeoFenceInactivityListener {
    fun onGeofenceTimeoutDueToInactivity(geofencingEvent: GeofenceTransitionEvent?)
}
