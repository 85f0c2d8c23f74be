/*
 * Drives one connection of a GoogleApiClient through its callbacks. connect starts it, and
 * onConnected applies the activity and geofence options. removeGeofences reports back to onResult
 * because this object is passed as its result callback, and onResult then cancels WorkManager
 * jobs, clears stored fences as the options ask, and disconnects. The client and the options are
 * the only state shared between these steps, and the options cannot change after construction.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.os.Bundle
import androidx.work.WorkManager
import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.geoservices.FenceCrossedRequestWorker
import com.lorvirio.alarmmobile.geoservices.GeofenceSyncWorker
import com.lorvirio.alarmmobile.geoservices.activityrecognition.ActivityRecognitionReceiver
import com.lorvirio.alarmmobile.geoservices.database.LocationPreferencesAdapter
import com.lorvirio.alarmmobile.geoservices.geofencetransitions.GeofenceTransitionsReceiver
import com.lorvirio.alarmmobile.geoservices.util.ActivityTrackingHelper
import com.lorvirio.alarmmobile.geoservices.util.getBroadcastPendingIntent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationServices

/**
 * Connects to the google api client and, once connected, applies the given options:
 * activity updates are requested or removed, and geofences are removed. When fences and
 * activity are both disabled, pending geofence work is cancelled, and saved fences can be cleared.
 */
class GoogleApiClientHelper(
        private val application: MobileTech,
        private val options: Options
) : GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    /**
     * Built when the helper is created, with this object registered for both connection success
     * and connection failure; onResult unregisters both after a successful cleanup.
     */
    var googleApiClient: GoogleApiClient =
            GoogleApiClient.Builder(application.applicationContext)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()

    /**
     * connect to google api client and execute actions once connected
     */
    fun connect() {

        // A client that is already connected is left alone, so this call triggers no new
        // onConnected and no option is applied again.
        if (googleApiClient.isConnected) {
            BaseLogger.d("GoogleApiClientHelper: googleApiClient already initialized")
            return
        }

        BaseLogger.d("GoogleApiClientHelper: connecting")
        googleApiClient.connect()
    }

    override fun onConnected(bundle: Bundle?) {
        BaseLogger.d("GoogleApiClientHelper: googleApiClient connected")

        // Activity recognition update
        if (options.enableActivity) {
            // Activity updates come every ACTIVITY_UPDATE_PERIOD minutes, delivered as broadcasts to
            // ActivityRecognitionReceiver.
            ActivityRecognition.ActivityRecognitionApi
                    .requestActivityUpdates(
                            googleApiClient,
                            ActivityTrackingHelper.ACTIVITY_UPDATE_PERIOD * BaseDateUtils.MINUTE,
                            getBroadcastPendingIntent(application.applicationContext, ActivityRecognitionReceiver::class.java)
                    )
        } else {
            // Removal of activity updates is only attempted when the helper reports the permission
            // as granted, which it always does when VersionUtils.isVersionAtLeast10 returns false.
            if (LocationRequestFragmentHelper.userHasGrantedActivityPermission(application.applicationContext)) {
                ActivityRecognition.ActivityRecognitionApi
                        .removeActivityUpdates(
                                googleApiClient,
                                getBroadcastPendingIntent(application.applicationContext, ActivityRecognitionReceiver::class.java)
                        )
            }
        }

        // enable fences
        if (options.enableFences) {
            throw RuntimeException("enabling fences not yet support by GoogleApiClientHelper")
        } else {
            // Removes the geofences registered through the GeofenceTransitionsReceiver broadcast
            // intent and delivers the outcome to onResult on this object.
            LocationServices.GeofencingApi
                    .removeGeofences(
                            googleApiClient,
                            getBroadcastPendingIntent(application.applicationContext, GeofenceTransitionsReceiver::class.java)
                    )
                    .setResultCallback(this)
        }
    }

    override fun onConnectionSuspended(status: Int) {
        BaseLogger.d("GoogleApiClientHelper: googleApiClient connection suspended")
    }

    override fun onConnectionFailed(status: ConnectionResult) {
        BaseLogger.d("GoogleApiClientHelper: googleApiClient connection failed")
    }

    /**
     * Only a successful geofence removal leads to the cleanup and disconnect below; a failed
     * status is logged and nothing else happens.
     */
    override fun onResult(status: Status) {
        if (status.isSuccess) {
            BaseLogger.d("onResult: statusCode: ${status.statusCode}, statusMessage: ${status.statusMessage}")


            // Example: Options(false, false, true) cancels both kinds of work here and then clears
            // the saved fences below, while Options(false, true, false) keeps the jobs and the
            // saved fences.
            if (!options.enableFences && !options.enableActivity) {
                BaseLogger.d("Cancelling all pending jobs")
                val manager = WorkManager.getInstance(application.applicationContext)
                // The unique work name and the tag are both the worker class's simple name, so
                // only work enqueued under those names is cancelled.
                manager.cancelUniqueWork(GeofenceSyncWorker::class.java.simpleName)
                manager.cancelAllWorkByTag(FenceCrossedRequestWorker::class.java.simpleName)
            }

            if (options.clearSavedFences) {
                BaseLogger.d("Clearing fences from shared preferences")
                // The enabled flag is only updated when geoServicesAdapter is not null; both clear
                // calls run either way.
                application.geoServicesAdapter?.geoFenceIsEnabled = false
                val adapter = LocationPreferencesAdapter(application.applicationContext)
                adapter.clearGeoFences()
                adapter.clearGeoFencesAdded()
            }

            googleApiClient.disconnect()

            // Once both listeners are removed, a later connect on this client no longer reaches
            // onConnected or onConnectionFailed here.
            googleApiClient.unregisterConnectionCallbacks(this)
            googleApiClient.unregisterConnectionFailedListener(this)

            BaseLogger.d("onResult: disconnecting from googleApiClient")
        } else {
            BaseLogger.d("onResult: failure")
        }
    }

    /**
     * enableActivity chooses between requesting and removing activity updates, clearSavedFences
     * makes onResult wipe stored fences, and enableFences and enableActivity both false make
     * onResult cancel the geofence work.
     */
    data class Options(
            internal val enableFences: Boolean,
            internal val enableActivity: Boolean,
            internal val clearSavedFences: Boolean
    )
}
