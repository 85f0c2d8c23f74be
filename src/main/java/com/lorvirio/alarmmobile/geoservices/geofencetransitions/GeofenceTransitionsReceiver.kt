/*
 * Checks the geofencing event in a broadcast and passes its location, transition type and
 * triggering fences to GeofenceManager as a GeofenceTransitionEvent.
 */
package com.lorvirio.alarmmobile.geoservices.geofencetransitions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.geoservices.GeofenceManager

/**
 * Receives the geofence transitions Play services sends through the PendingIntent and hands them to [GeofenceManager].
 */
class GeofenceTransitionsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        // A missing event and an event with an error are both logged and dropped; for a missing
        // one the logged code is "null".
        if (event == null || event.hasError()) {
            BaseLogger.w("Geofence transition error: ${event?.errorCode}")
            return
        }
        // The event is copied into the app's own type, so GeofenceManager does not depend on
        // GeofencingEvent.
        GeofenceManager.updateTriggeredGeofences(
            GeofenceTransitionEvent(event.triggeringLocation, event.geofenceTransition, event.triggeringGeofences)
        )
    }
}
