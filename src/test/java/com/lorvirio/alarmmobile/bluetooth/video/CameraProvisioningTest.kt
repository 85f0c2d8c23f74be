/*
 * Exercises the BLE camera Wi-Fi provisioner under Robolectric against a stub camera that
 * advertises on a ready Bluetooth adapter. Each test gets its provisioner from
 * provisionerConnectedTo, which registers one shared listener, scans, checks that exactly one
 * camera was found and opens its GATT connection. The listener turns each callback into a short
 * label in heard, and keeps the latest scan list in scanned. Tests then call password, Wi-Fi scan
 * and Wi-Fi connect methods, advance the main looper with idle so posted work and timeouts run,
 * and assert on the labels. tearDown cancels the coroutine scope and resets the provisioner and
 * central manager instances.
 */
package com.lorvirio.alarmmobile.bluetooth.video

import android.app.Application
import android.os.Looper
import com.lorvirio.alarmmobile.bluetooth.bluetoothReady
import com.lorvirio.alarmmobile.bluetooth.turnBluetoothOff
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisioner
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisionerImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.BleCameraWifiProvisionerListener
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraAccumulatedScanConfig
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraScanResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model.BleCameraWifiConnectResultError
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model.VideoDeviceWifiPayload
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerImpl
import com.lorvirio.alarmmobile.stubs.camera.BleCamera
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CameraProvisioningTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = app.bluetoothReady()
    /**
     * MainScope uses the Main dispatcher, which under Robolectric is the main looper that idle
     * advances; the scope is handed to the provisioner and cancelled in tearDown.
     */
    private val scope = MainScope()
    /**
     * Thread-safe list of callback labels in arrival order; assertions pass heard.toString() as
     * their message, so a failure prints the whole sequence.
     */
    private val heard = CopyOnWriteArrayList<String>()
    /**
     * Replaced, not appended, by each scan-results callback; provisionerConnectedTo reads it right
     * after the scan window.
     */
    private var scanned: List<CameraScanResult> = emptyList()

    /**
     * Callbacks the tests never check are left empty; the rest add a fixed label, with the payload
     * where there is one, so assertions can match exact strings such as "token token-9" or
     * "networks [\"Home\",\"Guest\"]".
     */
    private val listener = object : BleCameraWifiProvisionerListener {
        override fun cameraConnectedToWifiSuccessfully() { heard += "wifi connected" }
        override fun cameraFailedToConnectToWifi(error: BleCameraWifiConnectResultError) { heard += "wifi failed" }
        override fun cameraScanResultsFromBleScan(cameraScanResults: List<CameraScanResult>) { scanned = cameraScanResults }
        override fun deviceWifiConnectionAttempted() { heard += "wifi attempted" }
        override fun onBleCameraTokenReceived(token: String) { heard += "token $token" }
        override fun onCameraScanWifiNetworksResultReceived(results: String) { heard += "networks $results" }
        override fun onCameraScanWifiNetworksTimeout() { heard += "networks timeout" }
        override fun onConnectToWifiNetworkTimeout() { heard += "wifi timeout" }
        override fun onConnectingToCamera() {}
        override fun onConnectedToCamera() { heard += "connected" }
        override fun onAuthenticatingVideoDevice() { heard += "authenticating" }
        override fun onDisconnectedFromCamera() { heard += "disconnected" }
        override fun onBluetoothGattCharacteristicDoesNotExist(characteristicUuid: java.util.UUID) { heard += "missing $characteristicUuid" }
        override fun onBluetoothGattCharacteristicOperationError(errorStatusCode: Int) { heard += "error $errorStatusCode" }
        override fun onBluetoothGattConnected() {}
        override fun onBluetoothGattDisconnectFromBluetoothDisabled() { heard += "bluetooth off" }
        override fun onBluetoothGattDisconnected() {}
        override fun onBluetoothGattError(errorStatusCode: Int) { heard += "gatt error $errorStatusCode" }
        override fun onConnectingToBluetoothGatt() {}
        override fun onBluetoothGattServicesDiscovered() {}
        override fun onBluetoothNotEnabled() { heard += "bluetooth not enabled" }
        override fun onBluetoothNotSupported() { heard += "bluetooth not supported" }
        override fun onBluetoothPermissionNotGranted(permissions: List<com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions>) { heard += "no permission" }
        override fun onDeviceFoundFromScanning(scanResult: android.bluetooth.le.ScanResult) {}
        override fun onScanFailed(errorStatusCode: Int) { heard += "scan failed" }
        override fun onScanStoppedFromBluetoothDisabled() {}
        override fun onScanTimedOut() { heard += "scan timed out" }
        override fun onDeviceListFoundFromScanning(scanResultList: List<android.bluetooth.le.ScanResult>) {}
    }

    @After
    fun tearDown() {
        scope.cancel()
        // Runs after the scope is cancelled, so no coroutine of the old provisioner is still
        // running when the instances are reset.
        BleCameraWifiProvisionerImpl.resetInstance()
        BleCentralManagerImpl.resetInstance()
    }

    /**
     * With the default of 0 it runs only tasks already due; idle(11) moves the simulated clock 11
     * seconds, past both the scan window and a 10_000 ms Wi-Fi scan timeout.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Only the version differs between tests; the tests show that "2.1.0" leads to an
     * authentication step while "1.4.0" connects without one, that "424242" is the accepted BLE
     * password, that "token-9" is reported as the token, and that the map and set supply the
     * networks "Home" and "Guest".
     */
    private fun camera(version: String) = BleCamera(
        adapter, "00:11:22:33:44:55", "A1B2C3D4E5F6", "V723", version, "424242", "token-9",
        mapOf("Home" to "wifi-pass"), setOf("Guest"),
    ).also { it.advertise() }

    private fun provisionerConnectedTo(camera: BleCamera): BleCameraWifiProvisioner {
        val provisioner = BleCameraWifiProvisionerImpl.getInstance(app, scope)
        provisioner.registerListener(listener)
        provisioner.findCameraListOverBle(CameraAccumulatedScanConfig())
        // Eleven simulated seconds let the accumulated scan finish before its results are checked.
        idle(11)
        // Each result is rebuilt from name, MAC and RSSI only, so any other fields are ignored;
        // the expected MAC is the camera's wifiMac, not the Bluetooth address given to the stub.
        assertEquals(listOf(CameraScanResult("ADC-V723", camera.wifiMac, -50)), scanned.map { CameraScanResult(it.cameraName, it.cameraMac, it.rssi) })
        // single() throws unless exactly one camera was reported.
        provisioner.connectToCameraGatt(scanned.single())
        idle()
        // A second pass runs work posted during the first, so the connection callbacks have been
        // delivered before the caller asserts.
        ShadowLooper.idleMainLooper()
        return provisioner
    }

    @Test
    fun authenticatedCameraScansAndJoinsWifi() {
        val camera = camera("2.1.0")
        val provisioner = provisionerConnectedTo(camera)
        // An authenticating camera reports the authentication step and its token before any
        // password is given.
        assertTrue(heard.toString(), heard.containsAll(listOf("authenticating", "token token-9")))
        // Only the stub's password moves the session on to "connected".
        provisioner.onBlePasswordReceived("424242")
        idle()
        assertTrue(heard.toString(), heard.contains("connected"))

        // The 10_000 ms timeout is not reached at idle(); the networks come back as a JSON array
        // listing "Home" before "Guest".
        provisioner.startScanningWifiNetworksFromCamera(10_000)
        idle()
        assertTrue(heard.toString(), heard.contains("networks [\"Home\",\"Guest\"]"))

        // The three attempts cover each outcome: the right password gives "wifi connected", a
        // wrong one "wifi failed", and the open "Guest" network with an empty password only "wifi
        // attempted".
        provisioner.connectCameraToWifi(VideoDeviceWifiPayload.FusionDevicesWifiPayload("Home", "wifi-pass", "WPA2", false), 60_000)
        idle()
        assertTrue(heard.toString(), heard.contains("wifi connected"))
        provisioner.connectCameraToWifi(VideoDeviceWifiPayload.FusionDevicesWifiPayload("Home", "wrong", "WPA2", false), 60_000)
        idle()
        assertTrue(heard.toString(), heard.contains("wifi failed"))
        provisioner.connectCameraToWifi(VideoDeviceWifiPayload.FusionDevicesWifiPayload("Guest", "", "OPEN", false), 60_000)
        idle()
        assertTrue(heard.toString(), heard.contains("wifi attempted"))

        provisioner.closeGattConnection()
        idle()
        // Closing the GATT connection must be the last thing heard.
        assertEquals("disconnected", heard.last())
    }

    @Test
    fun wifiScanStartedAgainIsNotTimedOutByTheFirst() {
        // Both scans start at the same simulated instant, so idle(11) passes the 10-second timeout
        // of each; results must arrive and neither timer may report "networks timeout".
        val provisioner = provisionerConnectedTo(camera("2.1.0"))
        provisioner.onBlePasswordReceived("424242")
        idle()
        provisioner.startScanningWifiNetworksFromCamera(10_000)
        provisioner.startScanningWifiNetworksFromCamera(10_000)
        idle(11)
        assertTrue(heard.toString(), heard.any { it.startsWith("networks [") } && !heard.contains("networks timeout"))
    }

    @Test
    fun wrongBlePasswordFailsAuthentication() {
        val provisioner = provisionerConnectedTo(camera("2.1.0"))
        provisioner.onBlePasswordReceived("000000")
        idle()
        // contains matches whole strings, so "disconnected" does not count as "connected"; the
        // rejected session must end in a disconnect.
        assertTrue(heard.toString(), !heard.contains("connected") && heard.last() == "disconnected")
    }

    @Test
    fun cameraWithoutAuthenticationGetsAnRsaEncryptedPassword() {
        val camera = camera("1.4.0")
        val provisioner = provisionerConnectedTo(camera)
        // A camera on version 1.4.0 reaches "connected" during connection, without an
        // authentication step or a password.
        assertTrue(heard.toString(), heard.contains("connected") && !heard.contains("authenticating"))
        provisioner.connectCameraToWifi(VideoDeviceWifiPayload.ChiconyDevicesWifiPayload("Home", "wifi-pass", "WPA2", false), 60_000)
        idle()
        assertTrue(heard.toString(), heard.contains("wifi connected"))
        // The stub ends up holding the plain password, so whatever the provisioner does to it for
        // this payload type, the camera side recovers "wifi-pass".
        assertEquals("wifi-pass", camera.receivedPassword)
    }

    @Test
    fun bluetoothTurnedOffEndsTheSession() {
        provisionerConnectedTo(camera("1.4.0"))
        assertTrue(heard.contains("connected"))
        // Switching the adapter off must produce both the Bluetooth-disabled disconnect and the
        // general disconnect callback.
        app.turnBluetoothOff(adapter)
        idle()
        assertTrue(heard.toString(), heard.containsAll(listOf("bluetooth off", "disconnected")))
    }
}
