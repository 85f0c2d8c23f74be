package com.lorvirio.alarmmobile.geoservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * After a reboot or an app update the system has dropped the registered geofences, so the cache that says they are
 * registered is cleared; subclasses then restart geo services.
 */
open class GeoServicesBootOrAppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeofenceManager.invalidateRegisteredGeofences(context)
    }
}
