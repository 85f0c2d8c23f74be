/*
 * Exercises the JavaScript bridge of the home WebView by posting actions through Bridge and
 * reading the answers it sends back to the page. An answer echoes the returnPromiseId of its
 * request. Requests posted without an explicit id answer as "p1", which data() checks before
 * unwrapping the data object, while later requests in a test use other ids to tell their answers
 * apart. Permission and activity-result flows are completed by feeding results to the activity
 * through Robolectric, after which the pending answer arrives. The last test shows how unknown
 * actions, missing or unparsable data and requests without a promise id are reported.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.messaging.FirebaseMessaging
import com.lorvirio.alarmmobile.android.mobiletech.notifications.MtFirebaseMessagingService
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own screen with its own
     * gate mock, and tearDown closes it.
     */
    private val screen = MainScreen()
    private val page = Bridge(screen)

    @After
    fun tearDown() = screen.close()

    /**
     * Returns the data object of the latest answer and fails unless that answer was for "p1".
     */
    private fun data() = page.answer()!!.also { assertEquals("p1", it.getString("returnPromiseId")) }.getJSONObject("data")

    @Test
    fun availableActionsListEveryAction() {
        page.post("features_getAvailableActions")
        val actions = page.answer()!!.getJSONArray("data")
        val names = (0 until actions.length()).map { actions.getString(it) }
        assertTrue(names.containsAll(listOf("notifications_getDeviceToken", "flexIo_startBleScan", "ble_cameraInstallation")))
    }

    @Test
    fun deviceTokenComesFromThePushService() {
        // The token is set before setupFirebaseInstance, and idling lets the token lookup finish
        // before the page asks for it.
        FirebaseMessaging.getInstance().setToken("token-from-fcm")
        MtFirebaseMessagingService.setupFirebaseInstance()
        ShadowLooper.idleMainLooper()
        page.post("notifications_getDeviceToken")
        assertTrue(data().toString().contains("token-from-fcm"))
    }

    @Test
    fun notificationsEnabledAndEnable() {
        page.post("notifications_areNotificationsEnabled")
        assertTrue(data().getBoolean("enabled"))

        // Enabling notifications asks for POST_NOTIFICATIONS and answers only after the permission
        // result. A result of 0 means granted.
        page.post("notifications_enableNotifications", promiseId = "p2")
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        val answer = page.answer()!!
        assertEquals("p2", answer.getString("returnPromiseId"))
        assertTrue(answer.getJSONObject("data").getBoolean("success"))
    }

    @Test
    fun deviceDataDescribesThisInstallation() {
        page.post("notifications_getDeviceData")
        val data = data()
        assertEquals((app as MobileTech).preferencesAdapter.installationUid, data.getString("device_uid"))
        assertEquals(VersionUtils.getRelease(), data.getString("os_version"))
        assertEquals(VersionUtils.getMobileDeviceType(app), data.getInt("mobile_application_type"))
    }

    @Test
    fun uiPreferencesSetTheNightModeWithoutAnswer() {
        // The night mode is recorded rather than applied: applying it recreates every AppCompat activity in the
        // process, including those earlier tests left behind.
        val modes = mutableListOf<Int>()
        // The static mock is closed by use. Only setDefaultNightMode is intercepted, and every
        // other AppCompatDelegate call runs for real.
        Mockito.mockStatic(AppCompatDelegate::class.java) { call ->
            if (call.method.name != "setDefaultNightMode") return@mockStatic call.callRealMethod()
            modes += call.getArgument<Int>(0)
            null
        }.use {
            page.post("ui_setPreferences", JSONObject().put("dark_mode", true))
            page.post("ui_setPreferences", JSONObject().put("dark_mode", false), promiseId = "p2")
        }
        assertEquals(listOf(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO), modes)
        // Neither post produced an answer, so ui_setPreferences does not answer the page.
        assertNull(page.answer())
    }

    @Test
    fun bluetoothStatusAndPermissionRequest() {
        page.post("bluetooth_getStatus")
        // No Bluetooth permission has been granted yet in this test.
        assertFalse(data().getBoolean("isBluetoothPermissionGranted"))

        page.post("bluetooth_requestPermissions", promiseId = "p2")
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(BluetoothPermissions.bleCentralPermissionNames.toList(), request.requestedPermissions.toList())
        // The permissions are granted on the app before the result is delivered, so the answer
        // reflects the new state.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertTrue(page.answer()!!.getJSONObject("data").getBoolean("isBluetoothPermissionGranted"))
    }

    @Test
    fun permissionSettingsAndEnableBluetoothAnswerOnReturn() {
        page.post("bluetooth_openPermissionSettings")
        val settings = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // A cancelled return from settings still answers, reporting that permission is still not
        // granted.
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertFalse(data().getBoolean("isBluetoothPermissionGranted"))

        page.post("bluetooth_enableBluetooth", promiseId = "p2")
        val enable = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        // The adapter is enabled before the result is delivered, and the answer reports the
        // adapter's state at that point.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(screen.activity).receiveResult(enable.intent, Activity.RESULT_OK, null)
        assertTrue(page.answer()!!.getJSONObject("data").getBoolean("isBluetoothEnabled"))
    }

    @Test
    fun supportedSubActionsIncludeAuthentication() {
        page.post("ble_getSupportedSubActions")
        val names = page.answer()!!.getJSONArray("data").let { array -> (0 until array.length()).map { array.getJSONObject(it).toString() } }
        // Exactly six sub-actions come back, each as a JSON object.
        assertEquals(6, names.size)
        assertTrue(names.any { it.contains("authenticateBle") })
    }

    @Test
    fun malformedRequestsAnswerWithAnError() {
        page.post("no_such_action")
        assertTrue(page.answer()!!.getString("error").contains("No feature defined"))

        page.post("flexIo_startBleScan", promiseId = "p2")
        assertTrue(page.answer()!!.getString("error").contains("No data defined"))

        // Here data is a string that is not valid JSON, so parsing it fails.
        page.postJson("""{"action":"features_getAvailableActions","data":"{not json","returnPromiseId":"p3"}""")
        assertTrue(page.answer()!!.getString("error").contains("Error while parsing data"))

        // A request without returnPromiseId leaves the latest answer unchanged, so no answer is
        // sent for it.
        val before = page.answer().toString()
        page.postJson("""{"action":"features_getAvailableActions"}""")
        assertEquals(before, page.answer().toString())
    }
}
