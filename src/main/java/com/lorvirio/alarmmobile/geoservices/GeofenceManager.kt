/*
 * Keeps one process-wide geofencing controller. It registers circular fences with Google Play
 * services, holds back each fence crossing until the device shows recent activity, and hands
 * confirmed crossings to WorkManager jobs that report them. init stores the client and request
 * processor, restores the last fence list and its added flag from LocationPreferencesAdapter, and
 * connects a GoogleApiClient. onConnected then starts activity updates, schedules an hourly sync
 * worker, and adds or replaces fences. Adding and removing both report to onResult, which flips
 * geofencesAdded, so an update is a removal followed by an add. Public entry points are
 * synchronized on the object, while the Play services callbacks are not.
 */
package com.lorvirio.alarmmobile.geoservices

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.core.util.androidpermission.AndroidPermissionsUtils
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest
import com.lorvirio.alarmmobile.core.webservice.request.RequestListener
import com.lorvirio.alarmmobile.geoservices.activityrecognition.ActivityRecognitionReceiver
import com.lorvirio.alarmmobile.geoservices.database.LocationAdapter
import com.lorvirio.alarmmobile.geoservices.database.LocationPreferencesAdapter
import com.lorvirio.alarmmobile.geoservices.geofencetransitions.GeofenceTransitionEvent
import com.lorvirio.alarmmobile.geoservices.geofencetransitions.GeofenceTransitionsReceiver
import com.lorvirio.alarmmobile.geoservices.listener.BaseGeoFenceRequestListener
import com.lorvirio.alarmmobile.geoservices.listener.GeoFenceInactivityListener
import com.lorvirio.alarmmobile.geoservices.request.FenceCrossedRequestData
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse
import com.lorvirio.alarmmobile.geoservices.response.GeoFenceItem
import com.lorvirio.alarmmobile.geoservices.util.ActivityTrackingHelper
import com.lorvirio.alarmmobile.geoservices.util.getBroadcastPendingIntent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

object GeofenceManager : GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    /**
     * Fence type given to the crossing worker when a request id has no type part after the colon.
     */
    const val NO_FENCE_TYPE = -1

    /**
     * Set from init's forceUpdate and used once by onConnected to force a remove-then-add, instead
     * of adding only when nothing is registered.
     */
    private var shouldUpdateFences: Boolean = false
    /**
     * Last fence list passed to update or restored at init. buildGeofenceList reads it, and update
     * compares against it to skip repeated work.
     */
    private var latestGeofenceItems: List<GeoFenceItem>? = null
    /**
     * Most recent activity result that was not a full-confidence STILL or TILTING reading. It
     * stays null until such a result arrives, and new crossings are checked against it.
     */
    private var latestNonStillActivity: ActivityRecognitionResult? = null
    /**
     * Whether fences are currently registered with Play services. In memory it is assigned only by
     * init and onResult, and onResult also persists it so a restart can restore it.
     */
    private var geofencesAdded: Boolean = false
    /**
     * Both PendingIntents are created lazily and then reused, so removal calls target the same
     * intent that registration used.
     */
    private var geofencePendingIntent: PendingIntent? = null
    private var activityRecognitionPendingIntent: PendingIntent? = null
    /**
     * Built once by ensureGoogleApiClient and never cleared. destroy only disconnects it, and a
     * later init reconnects the same instance.
     */
    private var googleApiClient: GoogleApiClient? = null
    private var requestProcessor: IRequestProcessor? = null
    private var geoServicesClient: GeoServicesClient? = null
    private var locationAdapter: LocationAdapter? = null
    private var onFenceCrossedDetectedListener: FenceCrossedUpdatesCallback? = null
    private var geofenceInactivityListener: GeoFenceInactivityListener? = null
    /**
     * Null until init runs, and used as the initialized marker by updateTriggeredGeofences and
     * updateLatestActivity. It holds crossings waiting for movement, and each init replaces it
     * with an empty list, dropping any parked events.
     */
    private var pendingTriggeredGeofences: ArrayList<GeofenceTransitionEvent>? = null
    /**
     * Records whether activity updates were requested, so enableActivityDetection calls the API
     * only when the state really changes.
     */
    private var isDetectingActivity: Boolean = false
    /**
     * Passed to ActivityTrackingHelper on every check, so a change through setEnableActivityChecks
     * applies to the next crossing or activity result.
     */
    private var areActivityChecksEnabled: Boolean = true

    /**
     * Initial delay for the exponential backoff of both the periodic sync job and the one-time
     * crossing jobs.
     */
    private const val BACKOFF_DELAY_IN_SECONDS: Long = 30
    /**
     * Layout is fenceId:fenceType, so fence 42 of type 3 gives "42:3". onFenceCrossed splits it
     * back apart on SEPARATOR_COLON.
     */
    private const val REQUEST_ID_FORMAT: String = "%s:%s"
    /**
     * Ten minutes in milliseconds (600000), used as the delay before retrying a failed connection.
     */
    private const val TEN_MINUTES: Long = 10 * 60 * 1000
    private const val SEPARATOR_COLON: String = ":"
    /**
     * Only a STILL or TILTING reading at exactly this confidence counts as still. Any lower
     * confidence is treated as movement.
     */
    private const val MAX_CONFIDENCE: Int = 100

    /**
     * True only when an adapter exists, geofencing is switched on and a password is stored. It is
     * checked after each successful add or removal and before each request, and a false result
     * leads to destroy.
     */
    private val isGeoServicesEnabled: Boolean
        get() {
            geoServicesClient?.geoServicesAdapter?.let {
                return it.geoFenceIsEnabled && it.geoFencePassword != null
            }
            return false
        }

    @Synchronized
    fun init(client: GeoServicesClient, requestProcessor: IRequestProcessor) {
        init(client, requestProcessor, false)
    }

    @Synchronized
    fun init(client: GeoServicesClient, requestProcessor: IRequestProcessor, forceUpdate: Boolean) {
        // The context check runs before any field is touched, so a rejected call leaves the
        // manager unchanged.
        client.context.let {
            if (it !is Application) throw IllegalArgumentException(
                "GeoServicesClient must provide an Application Context",
            )
            // Throws if a different client was stored earlier. A repeat call with the same client
            // carries on, restores state again and reconnects.
            setGeoServicesClient(client)

            // A repeat init overwrites this flag, so calling with false cancels a forced update
            // that onConnected has not yet used.
            shouldUpdateFences = forceUpdate
            this.requestProcessor = requestProcessor

            pendingTriggeredGeofences = ArrayList()

            val locationPreferencesAdapter = LocationPreferencesAdapter(client.context)
            // Restoring the added flag lets onConnected skip re-adding fences that Play services
            // still holds from an earlier run.
            geofencesAdded = locationPreferencesAdapter.getGeoFencesAdded()
            latestGeofenceItems = locationPreferencesAdapter.getGeoFences()
            BaseLogger.d("init: restored geofences size = " + latestGeofenceItems?.size)

            // The same preferences adapter then serves as the LocationAdapter for later saves and
            // clears.
            locationAdapter = locationPreferencesAdapter
            ensureGoogleApiClient(client)
            // Connects asynchronously. The outcome arrives through onConnected or
            // onConnectionFailed.
            googleApiClient?.connect()
        }
    }

    /**
     * Allows one client per process. A repeat call with the same instance and context returns it,
     * and any other client throws IllegalStateException. Nothing in this object resets
     * geoServicesClient, so even after destroy a new client is refused.
     */
    private fun setGeoServicesClient(newClient: GeoServicesClient): GeoServicesClient {
        geoServicesClient?.let { client ->
            if (client !== newClient || client.context !== newClient.context) {
                throw IllegalStateException(
                    "Cannot re-initialize GeofenceManager with new GeoServicesClient",
                )
            } else {
                BaseLogger.d("GeofenceManager already initialized core components")
            }
            return client
        }

        geoServicesClient = newClient
        return newClient
    }

    /**
     * When a client already exists, the callbacks are registered again, because
     * disconnectFromGoogleApiClient unregisters them. Otherwise it builds a client with the
     * location and activity recognition APIs and this object as listener.
     */
    private fun ensureGoogleApiClient(geoServicesClient: GeoServicesClient) {
        googleApiClient?.apply {
            registerConnectionCallbacks(this@GeofenceManager)
            registerConnectionFailedListener(this@GeofenceManager)
            return
        }

        BaseLogger.d("Creating new instance of GoogleApiClient")
        this.googleApiClient = GoogleApiClient.Builder(geoServicesClient.context)
            .addApi(LocationServices.API)
            .addApi(ActivityRecognition.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
    }

    /**
     * Takes a new fence list, matching it to the current one by size plus containsAll. For
     * example, with current [A,B] and new [B,A] while added, it returns at once. New [A,C] is
     * saved, and updateGeofences removes the registered set, after which onResult adds [A,C].
     */
    @Synchronized
    fun update(geofenceItems: List<GeoFenceItem>) {
        BaseLogger.d("update: geofences size = ${geofenceItems.size}")
        val currentGeofenceItems = latestGeofenceItems
        /**
         * Don't do a full update if the current geofences are the same, unless the geofences haven't been added.
         */
        if (currentGeofenceItems != null &&
            currentGeofenceItems.size == geofenceItems.size &&
            currentGeofenceItems.containsAll(geofenceItems)
        ) {
            // Same list but not registered: falls through so updateGeofences adds it.
            if (geofencesAdded) {
                return
            }
        } else {
            latestGeofenceItems = geofenceItems
            // Persisted so the next init can restore the list.
            locationAdapter?.saveGeoFences(geofenceItems)
        }

        updateGeofences()
    }

    /**
     * Switches geofencing off and clears the password only on authentication failure. Stored
     * fences and the added flag are wiped, and activity updates and workers stop. When fences are
     * registered, removal reports to onResult, which sees isGeoServicesEnabled false and calls
     * destroy; otherwise this method disconnects directly.
     */
    @Synchronized
    fun disable(authenticationFailure: Boolean) {
        BaseLogger.d("disable")
        disableGeofencing(authenticationFailure)
        enableActivityDetection(false)
        cancelWorkers()
        if (geofencesAdded) {
            removeGeofences()
        } else {
            disconnectFromGoogleApiClient()
        }
    }

    /**
     * The unique name and the tag match those used when the work is enqueued in onConnected and
     * onFenceCrossed.
     */
    private fun cancelWorkers() {
        geoServicesClient?.apply {
            WorkManager.getInstance(context).apply {
                cancelUniqueWork("GeofenceSyncWorker")
                cancelAllWorkByTag("FenceCrossedRequestWorker")
            }
        }
    }

    /**
     * Stops activity updates, workers and the Play services connection, and drops the inactivity
     * listener. The stored client, fence list and added flag are kept, so a later init with the
     * same client can start again.
     */
    @Synchronized
    fun destroy() {
        BaseLogger.d("destroy")
        enableActivityDetection(false)
        cancelWorkers()
        disconnectFromGoogleApiClient()
        removeGeoFenceInactivityListener()
    }

    /**
     * Clears the cache for registered geofences
     */
    @Synchronized
    fun invalidateRegisteredGeofences(context: Context) {
        // Clears only the persisted added flag. The in-memory geofencesAdded is unchanged until
        // the next init reads the stored value.
        val locationPreferencesAdapter = LocationPreferencesAdapter(context)
        locationPreferencesAdapter.clearGeoFencesAdded()
    }

    /**
     * Forwards the update to the GeoServicesClient to be processed or queued.
     */
    @Synchronized
    fun handleUpdate(response: BaseGeoFenceResponse?, extraData: Bundle?) {
        // Does nothing when no client has been set.
        geoServicesClient?.onUpdate(response, extraData)
    }

    /**
     * Runs on every successful connection, including reconnects after a retry or a repeat init.
     */
    override fun onConnected(bundle: Bundle?) {
        BaseLogger.d("onConnected")

        // Activity detection is enabled regardless of having fences present or not.
        enableActivityDetection(true)

        // Hourly sync (3600 s) that needs a network connection, with exponential backoff starting
        // at BACKOFF_DELAY_IN_SECONDS.
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            GeofenceSyncWorker::class.java,
            3600L,
            TimeUnit.SECONDS,
        ).setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            BACKOFF_DELAY_IN_SECONDS,
            TimeUnit.SECONDS,
        ).setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        ).build()

        geoServicesClient?.apply {
            // REPLACE means each connection replaces any schedule already stored under this name.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "GeofenceSyncWorker",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWorkRequest,
            )
        }

        // A forced update removes and re-adds the fences if they are registered, or simply adds
        // them otherwise.
        if (shouldUpdateFences) {
            shouldUpdateFences = false
            updateGeofences()
        } else if (!geofencesAdded) {
            addGeofences()
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        BaseLogger.i("Connection to GoogleApiClient suspended")
    }

    /**
     * Schedules another connect attempt ten minutes later on the main looper. Each failure
     * schedules a new attempt, with no limit on the count.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        BaseLogger.i("Connection to GoogleApiClient failed: errorCode: " + connectionResult.errorCode + ", resolution: " + connectionResult.resolution)
        Handler(Looper.getMainLooper())
            .postDelayed({ googleApiClient?.connect() }, TEN_MINUTES)
    }

    /**
     * Shared result callback for addGeofences and removeGeofences. It infers which one finished
     * from geofencesAdded, so only one such call may be pending at a time. Success flips and
     * persists the flag, and after a removal it adds the current list again. For example, during
     * an update, remove leads to onResult setting false, then add leads to onResult setting true.
     * A failure leaves the flag untouched.
     */
    override fun onResult(status: Status) {
        if (status.isSuccess) {
            BaseLogger.d("onResult: Successfully " + (if (geofencesAdded) "removed" else "added") + " geofences.")

            geofencesAdded = !geofencesAdded

            locationAdapter?.saveGeoFencesAdded(geofencesAdded)

            // Once geofencing is disabled, the manager tears down here instead of adding fences
            // back.
            if (!isGeoServicesEnabled) {
                destroy()
                return
            }

            if (!geofencesAdded) {
                addGeofences()
            }
        } else {
            // Get the status code for the error and log it.
            BaseLogger.i("Failed adding or removing geofences. errorMessage = " + status.statusCode + ", " + status.statusMessage)
        }
    }

    /**
     * Handles one geofence transition. If ActivityTrackingHelper finds no qualifying activity for
     * the triggering location, the event is parked and the callback is told. Otherwise each
     * triggering geofence is reported through onFenceCrossed.
     */
    @Synchronized
    fun updateTriggeredGeofences(event: GeofenceTransitionEvent) {
        // Null only before init, so crossings that arrive then are logged and dropped.
        if (pendingTriggeredGeofences == null) {
            BaseLogger.w("Geofence was crossed but GeofenceManager is not initialized. Check if location and activity permissions are granted")
            return
        }

        val triggeringLocation = event.triggeringLocation
        if (triggeringLocation == null) {
            BaseLogger.w("Geofence event does not have a triggering location")
            return
        }

        if (!ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(
                latestNonStillActivity,
                triggeringLocation,
                areActivityChecksEnabled,
            )
        ) {
            pendingTriggeredGeofences?.add(event)

            // The callback gets the raw transition value from the event, not the 1/0 direction
            // used for workers.
            onFenceCrossedDetectedListener?.onFenceDetectedButNoActivity(event.geofenceTransition)

            val lastActivityDate = if (latestNonStillActivity == null) "yet" else "since " + Date(latestNonStillActivity!!.time)
            BaseLogger.pd("Geofence triggered but no activity has been detected $lastActivityDate. Adding to pending geofences list. Geofence info: $event")
            return
        }

        // Each fence in the event yields its own worker job, so one event for two overlapping
        // fences reports both.
        val triggeringGeofences = event.triggeringGeofences
        triggeringGeofences?.forEach {
            onFenceCrossed(it.requestId, event.geofenceTransition, triggeringLocation)
        }
    }

    /**
     * Re-checks parked crossings against each new activity result, then remembers the result as
     * the latest movement unless it is a still reading.
     */
    @Synchronized
    fun updateLatestActivity(result: ActivityRecognitionResult) {
        BaseLogger.d("Detected activity: $result")

        pendingTriggeredGeofences?.let {
            // For example, STILL at confidence 100 is still. STILL at 90, or WALKING at any
            // confidence, counts as movement and becomes latestNonStillActivity.
            val isStillActivity =
                (
                    result.mostProbableActivity.type == DetectedActivity.STILL ||
                        result.mostProbableActivity.type == DetectedActivity.TILTING
                    ) &&
                    result.mostProbableActivity.confidence == MAX_CONFIDENCE

            // The list is replaced by the survivors, so sent and timed-out events leave it.
            if (!it.isEmpty()) {
                pendingTriggeredGeofences = updatePendingTriggeredGeofences(result, isStillActivity, it)
            }

            if (!isStillActivity) {
                latestNonStillActivity = result
            }
        } ?: run {
            BaseLogger.w("Activity was detected but GeofenceManager is not initialized. Check if location and activity permissions are granted")
        }
    }

    /**
     * Sorts each parked event into one of four outcomes. Within the buffer and still, it stays.
     * Within the buffer and moving, it is reported and dropped. Outside the buffer but with
     * isTimeABeforeTimeB true for result time against location time, it stays. Otherwise it is
     * dropped and the inactivity listener is told.
     */
    private fun updatePendingTriggeredGeofences(
        result: ActivityRecognitionResult,
        isStillActivity: Boolean,
        pendingTriggeredGeofences: ArrayList<GeofenceTransitionEvent>,
    ): ArrayList<GeofenceTransitionEvent> {
        val updatedPendingTriggeredGeofences = ArrayList<GeofenceTransitionEvent>()
        for (event in pendingTriggeredGeofences) {
            // An event with no triggering location is left out of the new list and so dropped
            // without notice.
            val triggeringLocation = event.triggeringLocation ?: continue

            val withinBufferForPendingIntent = ActivityTrackingHelper.hasActivityOccurredWithinTimeBuffer(
                result,
                triggeringLocation,
                areActivityChecksEnabled,
            )

            if (withinBufferForPendingIntent && isStillActivity) {
                /**
                 * Activity is still, keep the event pending.
                 */
                updatedPendingTriggeredGeofences.add(event)
                continue
            } else if (withinBufferForPendingIntent) {
                BaseLogger.d("Activity detected, sending the pending intents.")
                /**
                 * Activity has been detected, let's send the pending intents and remove it from the list.
                 */
                event.triggeringGeofences?.forEach {
                    onFenceCrossed(it.requestId, event.geofenceTransition, triggeringLocation)
                }
            } else if (BaseDateUtils.isTimeABeforeTimeB(result.time, triggeringLocation.time)) {
                updatedPendingTriggeredGeofences.add(event)
            } else {
                BaseLogger.pd(
                    "Removing geofence from pending list due to inactivity or timeout. Geofence info: " + event,
                )
                geofenceInactivityListener?.onGeofenceTimeoutDueToInactivity(event)
            }
        }

        return updatedPendingTriggeredGeofences
    }

    @Synchronized
    fun clearGeoFencesAdded() {
        locationAdapter?.clearGeoFencesAdded()
    }

    /**
     * Instantiates and queues a [FenceSyncRequest]
     */
    @Synchronized
    fun <T : BaseGeoFenceResponse> getLatestGeoFences(listener: BaseGeoFenceRequestListener<T>): Boolean {
        geoServicesClient?.let {
            val geoFenceSyncRequest = it.buildFenceSyncRequest<T>()
            return sendRequest(geoFenceSyncRequest, listener)
        }

        BaseLogger.w("GeoServicesClient was null in call to getLatestGeofences. Ignoring request.")
        return false
    }

    /**
     * Instantiates and queues a [FenceCrossedRequest] with the given request data.
     */
    @Synchronized
    fun <T : BaseGeoFenceResponse> doFenceCrossedRequest(
        listener: BaseGeoFenceRequestListener<T>,
        fenceCrossedRequestData: FenceCrossedRequestData,
    ): Boolean {
        geoServicesClient?.let {
            val request = it.buildFenceCrossedRequest<T>(fenceCrossedRequestData)
            val extraData = Bundle()
            extraData.putString("REQUEST_CLASS", request.javaClass.canonicalName)
            // Assigns a new Bundle each call, replacing any extraData the listener already had.
            listener.extraData = extraData

            // The callback fires before sendRequest runs, so it is notified even when the request
            // is then refused.
            onFenceCrossedDetectedListener?.onFenceDetectedAndSentToBackend(
                fenceCrossedRequestData.direction,
            )

            return sendRequest(request, listener)
        }

        BaseLogger.w("GeoServicesClient was null in call to doFenceCrossedRequest. Ignoring request.")
        return false
    }

    /**
     * Refuses requests after destroy or before init. If geofencing is disabled or has no password,
     * it tears everything down and returns false. Otherwise it attaches the listener and queues
     * the request.
     */
    private fun <T : BaseGeoFenceResponse> sendRequest(
        request: BaseRequest<T>,
        requestListener: RequestListener<T>,
    ): Boolean {
        // Check if we've been destroyed or not yet initialized.
        if (geoServicesClient == null) {
            BaseLogger.w(
                "GeofenceManager has been destroyed or not yet initialized, cannot complete " +
                    request.javaClass.canonicalName,
            )
            return false
        }

        if (!isGeoServicesEnabled) {
            destroy()
            return false
        }

        request.listener = requestListener
        requestProcessor?.queueRequest(request)

        return true
    }

    /**
     * Acts only while connected or connecting. Unregistering the callbacks means later connection
     * events are not handled here until ensureGoogleApiClient registers them again.
     */
    private fun disconnectFromGoogleApiClient() {
        BaseLogger.d("disconnectFromGoogleApiClient")
        googleApiClient?.apply {
            val client = if ((isConnected || isConnecting)) this else null
            client?.apply {
                BaseLogger.d("Calling disconnect on googleApiClient")
                disconnect()
                unregisterConnectionCallbacks(this@GeofenceManager)
                unregisterConnectionFailedListener(this@GeofenceManager)
            }
        }
    }

    /**
     * When fences are registered, it removes them and lets onResult add the current list.
     * Otherwise it adds directly.
     */
    private fun updateGeofences() {
        BaseLogger.d("updateGeofences")
        if (geofencesAdded) {
            removeGeofences()
        } else {
            addGeofences()
        }
    }

    /**
     * Needs a connected client. With an empty list it stops activity detection and does not remove
     * registered fences. Without location permission it does nothing. The add result goes to
     * onResult.
     */
    private fun addGeofences() {
        BaseLogger.d("addGeofences")

        val client = geoServicesClient
        val gmsClient = googleApiClient
        if (client != null && gmsClient != null && gmsClient.isConnected) {
            if (!latestGeofenceItems.isNullOrEmpty()) {
                if (hasLocationPermissions()) {
                    BaseLogger.d("${latestGeofenceItems?.size} geofences, adding geofences and start detecting activity")
                    LocationServices.GeofencingApi.addGeofences(
                        gmsClient,
                        buildGeofencingRequest(),
                        getGeofencePendingIntent(client.context),
                    ).setResultCallback(this)

                    // Activity detection starts right away, without waiting for onResult to
                    // confirm the add.
                    enableActivityDetection(true)
                }
            } else {
                BaseLogger.d("No geofences, stop activity recognition")
                enableActivityDetection(false)
            }
        } else {
            BaseLogger.d("GoogleApiClient not connected")
        }
    }

    /**
     * Removes every fence tied to the cached PendingIntent. When not connected it does nothing, so
     * geofencesAdded stays true.
     */
    private fun removeGeofences() {
        BaseLogger.d("removeGeofences")

        geoServicesClient?.let { client ->
            googleApiClient?.let { gmsClient ->
                val connected = if ((gmsClient.isConnected)) gmsClient else null
                connected?.apply {
                    LocationServices.GeofencingApi.removeGeofences(
                        this,
                        getGeofencePendingIntent(client.context),
                    ).setResultCallback(this@GeofenceManager)
                }
            }
        }
    }

    /**
     * Calls the API only when the requested state differs from isDetectingActivity and
     * ACTIVITY_RECOGNITION is granted. Without permission the flag is unchanged, so a later call
     * tries again. The update interval is ACTIVITY_UPDATE_PERIOD multiplied by
     * BaseDateUtils.MINUTE.
     */
    private fun enableActivityDetection(enable: Boolean) {
        googleApiClient?.let { gmsClient ->
            geoServicesClient?.let { client ->
                if (isDetectingActivity != enable &&
                    AndroidPermissionsUtils().hasPermission(
                        client.context,
                        Manifest.permission.ACTIVITY_RECOGNITION,
                    )
                ) {
                    if (!isDetectingActivity) {
                        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                            gmsClient,
                            ActivityTrackingHelper.ACTIVITY_UPDATE_PERIOD * BaseDateUtils.MINUTE,
                            getActivityRecognitionPendingIntent(client.context),
                        )
                    } else {
                        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                            gmsClient,
                            getActivityRecognitionPendingIntent(client.context),
                        )
                    }
                    isDetectingActivity = enable
                }
            }
        }
    }

    private fun buildGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder()
            .addGeofences(buildGeofenceList())
            // Trigger an enter transition if the device is already inside a geofence when it is registered.
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .build()
    }

    /**
     * Requests PendingIntent for the [GeofenceTransitionsReceiver]
     */
    private fun getGeofencePendingIntent(context: Context): PendingIntent {
        // The context from the first call builds the intent, and every later call reuses it.
        return geofencePendingIntent ?: getBroadcastPendingIntent(
            context,
            GeofenceTransitionsReceiver::class.java,
        ).also {
            geofencePendingIntent = it
        }
    }

    /**
     * Requests PendingIntent for the [ActivityRecognitionReceiver]
     */
    private fun getActivityRecognitionPendingIntent(context: Context): PendingIntent {
        return activityRecognitionPendingIntent ?: getBroadcastPendingIntent(
            context,
            ActivityRecognitionReceiver::class.java,
        ).also {
            activityRecognitionPendingIntent = it
        }
    }

    /**
     * Each stored item becomes a circular fence of its inside radius that never expires and
     * reports both enter and exit. The list is presized to the item count, or 0 when there are
     * none.
     */
    private fun buildGeofenceList(): List<Geofence> {
        return ArrayList<Geofence>(latestGeofenceItems?.size ?: 0).apply {
            latestGeofenceItems?.forEach {
                BaseLogger.pd(
                    "Building geofence, id: " + it.fenceId + ", lat: " + it.centerLatitude +
                        ", long: " + it.centerLongitude,
                )

                add(Geofence.Builder()
                    .setRequestId(createRequestId(it))
                    .setCircularRegion(
                        it.centerLatitude,
                        it.centerLongitude,
                        it.insideRadiusMeters.toFloat(),
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT,
                    )
                    .build())
            }
        }
    }

    /**
     * For example, fenceId 42 and fenceType 3 give "42:3".
     */
    private fun createRequestId(item: GeoFenceItem): String {
        return String.format(REQUEST_ID_FORMAT, item.fenceId, item.fenceType)
    }

    /**
     * Also clears the stored fence list and added flag, while latestGeofenceItems in memory keeps
     * its value.
     */
    private fun disableGeofencing(clearPassword: Boolean) {
        geoServicesClient?.geoServicesAdapter?.let { adapter ->
            adapter.geoFenceIsEnabled = false
            if (clearPassword) {
                adapter.clearGeoFencePassword()
            }
        }

        locationAdapter?.apply {
            clearGeoFences()
            clearGeoFencesAdded()
        }
    }

    /**
     * Either fine or coarse location is enough. It returns false when there is no client or no
     * context.
     */
    private fun hasLocationPermissions(): Boolean {
        geoServicesClient?.let {
            val context = it.context
            context?.let { ctx ->
                return (
                    ActivityCompat.checkSelfPermission(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(
                            ctx,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED
                    )
            }
        }

        return false
    }

    /**
     * Parses the request id and enqueues a reporting job. "42:3" gives fence 42 of type 3, and
     * "42" gives fence 42 with NO_FENCE_TYPE. dropLastWhile removes trailing empty parts, so "42:"
     * also reads as fence 42 alone.
     */
    private fun onFenceCrossed(
        requestId: String,
        transitionType: Int,
        location: Location,
    ) {
        val requestIdParts = requestId.split(SEPARATOR_COLON.toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val fenceId = requestIdParts[0].toLong()

        val fenceType: Int
        if (requestIdParts.size > 1) {
            fenceType = requestIdParts[1].toInt()
        } else {
            // Request id carries only the fence id
            fenceType = NO_FENCE_TYPE
        }

        BaseLogger.pd("Geofence triggered, fenceId = " + fenceId + ", transitionType = " +
            (if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) "enter" else "exit") + ", location = " + location)

        val geoWorkerInputData = Data.Builder()
            .putLong("EXTRA_FENCE_ID", fenceId)
            .putInt("EXTRA_FENCE_TYPE", fenceType)
            .putInt(
                "EXTRA_DIRECTION",
                if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // Enter maps to 1, and every other transition, exit included, maps to 0.
                    1
                } else {
                    0
                },
            )
            .putDouble("EXTRA_LATITUDE", location.latitude)
            .putDouble("EXTRA_LONGITUDE", location.longitude)
            .putFloat("EXTRA_ACCURACY", location.accuracy)
            .putLong("EXTRA_DATE_LONG", location.time)
            .build()

        // Needs a network connection, retries with exponential backoff, and carries the shared tag
        // that cancelWorkers uses.
        val fenceCrossedRequestWorker = OneTimeWorkRequest.Builder(FenceCrossedRequestWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(geoWorkerInputData)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                BACKOFF_DELAY_IN_SECONDS,
                TimeUnit.SECONDS,
            )
            .addTag("FenceCrossedRequestWorker")
            .build()

        geoServicesClient?.apply {
            // The unique name is per fence and the policy is APPEND, so crossings of the same
            // fence run one after another in arrival order.
            val uniqueWorkName = FenceCrossedRequestWorker.generateTag(fenceId)
            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.APPEND, fenceCrossedRequestWorker)
        }
    }

    fun setOnFenceCrossedDetectedListener(callback: FenceCrossedUpdatesCallback?) {
        onFenceCrossedDetectedListener = callback
    }

    fun removeOnFenceCrossedDetectedListener() {
        onFenceCrossedDetectedListener = null
    }

    fun setGeoFenceInactivityListener(listener: GeoFenceInactivityListener?) {
        this.geofenceInactivityListener = listener
    }

    private fun removeGeoFenceInactivityListener() {
        geofenceInactivityListener = null
    }

    /**
     * Read on every check, so the new value applies to the next crossing or activity result.
     */
    fun setEnableActivityChecks(enableActivityChecks: Boolean) {
        areActivityChecksEnabled = enableActivityChecks
    }

    /**
     * onFenceDetectedButNoActivity receives the Geofence transition value, while
     * onFenceDetectedAndSentToBackend receives FenceCrossedRequestData.direction.
     */
    interface FenceCrossedUpdatesCallback {
        fun onFenceDetectedButNoActivity(direction: Int)

        fun onFenceDetectedAndSentToBackend(direction: Int)
    }
}
