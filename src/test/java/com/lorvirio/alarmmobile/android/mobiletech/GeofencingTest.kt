/*
 * Runs the geofencing flow end to end against a local mock web server. start() switches geofencing
 * on and points GeofenceManager at that server, sync() runs the fence sync worker, and the
 * Play-services fakes fire geofence transitions and activity results into the app. GeofenceManager
 * keeps its state in static fields that outlive one test's application, so setUp first resets them
 * by reflection. setUp then initializes WorkManager, grants the location and activity permissions,
 * and seeds the device's account with two fences. Tests assert on registered geofence ids, stored
 * preferences, queued work and the form fields the server received.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.Manifest
import android.content.Intent
import android.location.Location
import androidx.work.ListenableWorker.Result
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationServices
import com.lorvirio.alarmmobile.android.mobiletech.webservice.OffSiteRequestProcessorImpl
import com.lorvirio.alarmmobile.core.webservice.client.LegacyRequestProcessor
import com.lorvirio.alarmmobile.geoservices.FenceCrossedRequestWorker
import com.lorvirio.alarmmobile.geoservices.GeofenceManager
import com.lorvirio.alarmmobile.geoservices.GeofenceSyncWorker
import com.lorvirio.alarmmobile.geoservices.database.LocationPreferencesAdapter
import com.lorvirio.alarmmobile.stubs.server.GeofenceAccounts
import com.lorvirio.alarmmobile.stubs.server.GeofenceAccounts.Fence
import com.lorvirio.alarmmobile.stubs.server.MobileWebServicesServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Clears what GeofenceManager, a process-wide object, kept from an earlier test's application. */
fun resetGeofenceManager() {
    // Every name here must match a declared static field of GeofenceManager exactly. Otherwise
    // getDeclaredField throws, and setUp fails for every test.
    val defaults = mapOf(
        "geoServicesClient" to null, "googleApiClient" to null, "requestProcessor" to null, "locationAdapter" to null,
        "latestGeofenceItems" to null, "latestNonStillActivity" to null, "pendingTriggeredGeofences" to null,
        "geofencePendingIntent" to null, "activityRecognitionPendingIntent" to null,
        "geofencesAdded" to false, "isDetectingActivity" to false, "shouldUpdateFences" to false,
    )
    // Passing null as the receiver writes the static field, and isAccessible lifts the private
    // access check first.
    for ((name, value) in defaults) GeofenceManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    // The geofencing and activity fakes also keep registrations between tests, so they are cleared
    // along with the manager.
    LocationServices.GeofencingApi.reset()
    ActivityRecognition.ActivityRecognitionApi.reset()
}

@RunWith(RobolectricTestRunner::class)
class GeofencingTest {
    private val app = RuntimeEnvironment.getApplication() as MobileTech
    private val server = MobileWebServicesServer()
    /**
     * Fields initialize in declaration order, so the account handlers are installed on the server
     * before it starts and hands out its URL.
     */
    private val accounts = GeofenceAccounts().also { it.installOn(server) }
    private val url = server.start()
    /**
     * The account is seeded under this uid, which is the same uid the app sends as DeviceUid, so
     * the server recognizes the device.
     */
    private val uid = app.preferencesAdapter.installationUid
    /**
     * Registered geofence ids join the fence id and the type, so this fence shows up as "101:1".
     */
    private val home = Fence(101, "Home", 47.6, -122.3, 150, 300, 1)
    private val work = Fence(102, "Work", 47.7, -122.2, 100, 200, 2)

    @Before
    fun setUp() {
        resetGeofenceManager()
        // WorkManager must exist before start(), because starting enqueues the sync work that
        // syncRegistersTheDevicesFencesOnce counts.
        initWorkManager(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        )
        // This is the default account; emptyFenceListDisablesGeofencing seeds the same uid again
        // with no fences, replacing these two.
        accounts.seed(uid, "secret", listOf(home, work))
    }

    @After
    fun tearDown() = server.close()

    /** Geofencing as an earlier run left it on; the program starts it, and its requests go to the stand-in. */
    private fun start(password: String = "secret") {
        // The flag and password are written before startGeoServices, and the assertion requires
        // that call to report success.
        app.preferencesAdapter.geoFenceIsEnabled = true
        app.preferencesAdapter.geoFencePassword = password
        assertTrue(app.startGeoServices(false))
        // The request processor is aimed at the mock server's url, so sync and crossing requests
        // reach this test's server.
        GeofenceManager.init(app, LegacyRequestProcessor(url, app, OffSiteRequestProcessorImpl()))
        // Idling runs the callbacks that starting posted to the main thread before the test goes
        // on.
        ShadowLooper.idleMainLooper()
    }

    private fun sync(): Result = runWorker(app, GeofenceSyncWorker::class.java).also { ShadowLooper.idleMainLooper() }

    private fun registered() = LocationServices.GeofencingApi.registeredGeofences.map { it.requestId }

    private fun location() = Location("fused").apply {
        latitude = 47.6
        longitude = -122.3
        accuracy = 12f
        time = System.currentTimeMillis()
    }

    /**
     * Polls the condition for up to 15 seconds. Each round idles the main looper and sleeps 50 ms,
     * so work finishing on other threads can post its results back; on timeout the message names
     * what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test
    fun syncRegistersTheDevicesFencesOnce() {
        start()
        // Starting has queued exactly one sync request.
        assertEquals(1, enqueuedInput(app, GeofenceSyncWorker::class.java.name).size)
        assertEquals(Result.success(), sync())
        // Both seeded fences are registered, in seeding order.
        assertEquals(listOf("101:1", "102:2"), registered())
        val request = server.received.last()
        assertEquals(listOf("GetAllFences", uid, "secret"), listOf(request["Action"], request["DeviceUid"], request["Password"]))

        // A second sync of an unchanged list leaves the additions count at 1 and stores no
        // duplicate fences.
        assertEquals(Result.success(), sync())
        assertEquals(1, LocationServices.GeofencingApi.additions)
        assertEquals(2, LocationPreferencesAdapter(app).getGeoFences().size)
    }

    @Test
    fun emptyFenceListDisablesGeofencing() {
        accounts.seed(uid, "secret", emptyList())
        start()
        assertEquals(Result.success(), sync())
        assertFalse(app.preferencesAdapter.geoFenceIsEnabled)
        // An empty list turns geofencing off but keeps the password, unlike an authentication
        // failure.
        assertEquals("secret", app.preferencesAdapter.geoFencePassword)
    }

    @Test
    fun authenticationFailureDisablesGeofencingAndClearsThePassword() {
        // "wrong" does not match the seeded "secret", so the server rejects the sync.
        start(password = "wrong")
        assertEquals(Result.failure(), sync())
        assertFalse(app.preferencesAdapter.geoFenceIsEnabled)
        assertNull(app.preferencesAdapter.geoFencePassword)
    }

    @Test
    fun crossingWaitsForActivityThenReachesTheServer() {
        start()
        sync()
        // An ENTER on fence 101 with no activity seen yet is held back, so no crossing work is
        // queued.
        LocationServices.GeofencingApi.fireTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, location(), "101:1")
        ShadowLooper.idleMainLooper()
        val tag = FenceCrossedRequestWorker::class.java.name
        assertTrue(enqueuedInput(app, tag).isEmpty())

        // A walking result delivered now releases the held crossing. That release is awaited by
        // polling, not checked at once.
        ActivityRecognition.ActivityRecognitionApi.deliver(
            app, ActivityRecognitionResult(listOf(DetectedActivity(DetectedActivity.WALKING, 80)), System.currentTimeMillis(), 0)
        )
        waitFor("the pending crossing to be released") { enqueuedInput(app, tag).isNotEmpty() }

        assertEquals(Result.success(), runWorker(app, FenceCrossedRequestWorker::class.java, enqueuedInput(app, tag).single()))
        val crossing = accounts.crossings.single()
        // Direction is "1" for this ENTER, while failedCrossingIsPostponedAndRetried sees "0" for
        // an EXIT.
        assertEquals(listOf("101", "1", "1", uid, "secret"),
            listOf(crossing["FenceId"], crossing["FenceType"], crossing["Direction"], crossing["DeviceUid"], crossing["Password"]))
        assertTrue(crossing.getValue("CrossingTimeUtc").isNotEmpty())
    }

    @Test
    fun failedCrossingIsPostponedAndRetried() {
        start()
        sync()
        // With activity checks off and a fix from the "mlp" provider, the crossing is queued at
        // once without waiting for activity.
        GeofenceManager.setEnableActivityChecks(false)
        val mock = location().apply { provider = "mlp" }
        var failures = 1
        // The counter starts at 1, so the first FenceCrossed call is cut off at connect. Every
        // later call gets a success reply and records its form.
        server.on("FenceCrossed") { form ->
            if (failures-- > 0) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
            else MobileWebServicesServer.xml("<fcr rs=\"0\"/>").also { accounts.crossings += form }
        }
        LocationServices.GeofencingApi.fireTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, mock, "102:2")
        ShadowLooper.idleMainLooper()
        val input = enqueuedInput(app, FenceCrossedRequestWorker::class.java.name).single()
        // The worker itself ends in failure, and nothing has reached the server yet.
        assertEquals(Result.failure(), runWorker(app, FenceCrossedRequestWorker::class.java, input))
        assertTrue(accounts.crossings.isEmpty())

        // The retry arrives only as the main looper's clock is moved on 10 seconds per poll.
        waitFor("the retry") {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            accounts.crossings.isNotEmpty()
        }
        assertEquals("0", accounts.crossings.single()["Direction"])
    }

    @Test
    fun bootInvalidatesTheRegisteredFencesAndRestartsGeoServices() {
        start()
        sync()
        assertTrue(LocationPreferencesAdapter(app).getGeoFencesAdded())
        // After the reset, only the stored fences and the stored "added" flag remain, as after a
        // restart of the process.
        resetGeofenceManager()

        // The boot receiver is called directly with BOOT_COMPLETED.
        MobileTechBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        // The saved fences are registered again with Play services, which forgot them at reboot.
        assertEquals(listOf("101:1", "102:2"), registered())
        assertTrue(ActivityRecognition.ActivityRecognitionApi.isRequested())
    }

    @Test
    fun locationNoticeDisableRemovesFencesAndActivityUpdates() {
        start()
        sync()
        assertTrue(ActivityRecognition.ActivityRecognitionApi.isRequested())
        // Connecting with these options must tear geofencing down fully: the fences, activity
        // updates, the flag, the stored fences and the sync work.
        GoogleApiClientHelper(app, GoogleApiClientHelper.Options(false, false, true)).connect()
        ShadowLooper.idleMainLooper()
        assertTrue(registered().isEmpty())
        assertFalse(ActivityRecognition.ActivityRecognitionApi.isRequested())
        assertFalse(app.preferencesAdapter.geoFenceIsEnabled)
        assertTrue(LocationPreferencesAdapter(app).getGeoFences().isEmpty())
        // The non-empty check keeps the all() from passing vacuously on a missing work entry.
        val sync = androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("GeofenceSyncWorker").get()
        assertTrue(sync.isNotEmpty() && sync.all { it.state == androidx.work.WorkInfo.State.CANCELLED })
    }

    @Test
    fun workersEndWhenGeofencingIsNotRunning() {
        // Before start() the sync worker fails. It fails again after start() once the flag is
        // cleared.
        assertEquals(Result.failure(), runWorker(app, GeofenceSyncWorker::class.java))
        start()
        app.preferencesAdapter.geoFenceIsEnabled = false
        assertEquals(Result.failure(), runWorker(app, GeofenceSyncWorker::class.java))
    }
}
