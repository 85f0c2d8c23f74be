/*
 * Drives camera installation through the page bridge against a stub BLE camera, stepping the main
 * looper forward so scans and GATT exchanges finish. install sends one sub-action with a fresh
 * promise id, waits, and returns the answer's data. scanAndConnect scans and connects to the first
 * camera found; each test then goes through authentication, network listing and Wi-Fi joining as
 * its camera version allows.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.app.Application
import android.os.Looper
import com.lorvirio.alarmmobile.bluetooth.bluetoothReady
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisionerImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerImpl
import com.lorvirio.alarmmobile.stubs.camera.BleCamera
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The page installs a camera through `ble_cameraInstallation`, one sub-action at a time. */
@RunWith(RobolectricTestRunner::class)
class CameraInstallationBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = app.bluetoothReady()
    private lateinit var screen: MainScreen
    private lateinit var page: Bridge

    /**
     * Resetting the provisioner and central manager stops state from one test carrying into the
     * next; the screen is made after that so it picks up fresh ones.
     */
    @Before
    fun setUp() {
        BleCameraWifiProvisionerImpl.resetInstance()
        BleCentralManagerImpl.resetInstance()
        screen = MainScreen()
        page = Bridge(screen)
    }

    @After
    fun tearDown() = screen.close()

    /**
     * The camera's Bluetooth address "00:11:22:33:44:55" differs from the MAC it reports to the
     * page, "A1B2C3D4E5F6"; the two maps of networks it is given are "Home" with a password and
     * "Guest" without one.
     */
    private fun camera(version: String) = BleCamera(
        adapter, "00:11:22:33:44:55", "A1B2C3D4E5F6", "V723", version, "424242", "token-9",
        mapOf("Home" to "wifi-pass"), setOf("Guest"),
    ).also { it.advertise() }

    /**
     * Gives each sub-action its own promise id, c1, c2 and so on, so an answer left over from an
     * earlier step fails the id check.
     */
    private var promise = 0

    /** Sends a sub-action and gives the answer's data once the camera and the library have had [seconds]. */
    private fun install(subAction: String, seconds: Long = 1, extra: JSONObject.() -> Unit = {}): JSONObject {
        val id = "c${++promise}"
        page.post("ble_cameraInstallation", JSONObject().put("subAction", subAction).apply(extra), promiseId = id)
        // idleFor runs the posted tasks and delayed callbacks due within that span; a step whose
        // work takes longer would read an earlier answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val answer = page.answer()!!
        assertEquals(id, answer.getString("returnPromiseId"))
        return answer.getJSONObject("data")
    }

    private fun scanAndConnect(): JSONObject {
        // The scan is given 11 seconds, more than the one-second default, before its device list
        // is read.
        val devices = install("scanForCameras", seconds = 11).getJSONArray("devices")
        val camera = devices.getJSONObject(0)
        // The page sees the model as "ADC-V723", built from the camera's "V723".
        assertEquals(listOf("ADC-V723", "A1B2C3D4E5F6"), listOf(camera.getString("modelName"), camera.getString("macAddress")))
        // The connect request names the camera by the model and MAC just read from the scan
        // answer.
        return install("connectToCameraGatt") {
            put("deviceToConnectTo", JSONObject().put("modelName", camera.getString("modelName")).put("macAddress", camera.getString("macAddress")))
        }
    }

    /**
     * Manufacturer id 0 is sent with the credentials as a JSON string in "payload", with the key
     * sent unencrypted.
     */
    private fun wifi(ssid: String, password: String) = install("connectCameraToWifi") {
        put("manufacturerId", 0)
        put("payload", JSONObject().put("SSID", ssid).put("key", password).put("encryptionType", "WPA2").put("keyEncrypted", false).toString())
    }

    @Test
    fun authenticatedCameraIsInstalledFromThePage() {
        camera("2.1.0")
        // Connecting to a 2.1.0 camera answers with the camera's BLE token, "token-9", which the
        // page needs before authenticating.
        assertEquals("token-9", scanAndConnect().getString("bleToken"))
        val connected = install("authenticateBle") { put("bleToken", "424242") }
        assertTrue(connected.getJSONObject("bleConnectionStatus").getBoolean("isDeviceConnected"))
        // The list holds both networks, "Home" first and then "Guest".
        assertEquals("[\"Home\",\"Guest\"]", install("scanNetworksFromCamera").getString("networks"))

        // Only the right password joins: "wifi-pass" succeeds, "nope" fails, and Guest with an
        // empty password fails too.
        assertTrue(wifi("Home", "wifi-pass").getBoolean("isConnectedToWifiSuccessfully"))
        assertFalse(wifi("Home", "nope").getBoolean("isConnectedToWifiSuccessfully"))
        assertFalse(wifi("Guest", "").getBoolean("isConnectedToWifiSuccessfully"))

        // The answer to disconnecting is not read; the test checks the GATT connection itself.
        page.post("ble_cameraInstallation", JSONObject().put("subAction", "disconnectFromGatt"), promiseId = "bye")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // single() also proves that only one GATT connection was opened to that address during the
        // test.
        assertFalse(shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).bluetoothGatts.single().let { shadowOf(it).isConnected })
    }

    @Test
    fun cameraWithoutAuthenticationConnectsStraightAway() {
        // A 1.4.0 camera skips authenticateBle: the connect answer already carries the connection
        // result, and Wi-Fi can be joined at once.
        val camera = camera("1.4.0")
        val connected = scanAndConnect()
        assertEquals("A1B2C3D4E5F6", connected.getJSONObject("connectionResult").getString("macAddress"))
        assertTrue(wifi("Home", "wifi-pass").getBoolean("isConnectedToWifiSuccessfully"))
        // Shows that the password reached the camera as sent.
        assertEquals("wifi-pass", camera.receivedPassword)
    }
}
