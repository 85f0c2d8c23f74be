/*
 * Covers the FlexIO BLE scan the page starts with flexIo_startBleScan: only devices with the
 * page's manufacturer id are posted to the page as JavaScript, stopping ends the scan, and a scan
 * started while Bluetooth is off waits for the user to turn it on.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.util.Base64
import com.lorvirio.alarmmobile.bluetooth.advertisement
import com.lorvirio.alarmmobile.bluetooth.bluetoothReady
import org.json.JSONObject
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
class FlexIoScanTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = app.bluetoothReady()
    private val screen = MainScreen()
    private val page = Bridge(screen)
    /**
     * The page asks for manufacturer id 1729 and for each device to be sent as
     * flexIo.onDevice(TOKEN), with TOKEN replaced by the device's JSON.
     */
    private val options = JSONObject().put("manufacturerId", 1729).put("javascriptReturnMethodName", "flexIo.onDevice(TOKEN)").put("replaceToken", "TOKEN")
    /**
     * Five bytes encode to eight Base64 characters ending in one "=", so the check also covers how
     * "=" is escaped.
     */
    private val deviceData = byteArrayOf(3, 1, 4, 1, 5)

    @After
    fun tearDown() = screen.close()

    /**
     * Returns the last script the WebView ran, or an empty string if none has run yet.
     */
    private fun scripts(): String {
        ShadowLooper.idleMainLooper()
        return shadowOf(screen.fragment.webView).lastEvaluatedJavascript.orEmpty()
    }

    @Test
    fun scanPostsMatchingDevicesToThePageAndStops() {
        val leScanner = shadowOf(adapter.bluetoothLeScanner)
        page.post("flexIo_startBleScan", options)
        assertTrue(page.answer()!!.getJSONObject("data").getBoolean("successful"))
        assertEquals(1, leScanner.activeScans.size)

        // The Bluetooth stack reports what it hears: another maker's device, then one with the page's maker id.
        val callback = leScanner.scanCallbacks.single()
        callback.onScanResult(1, advertisement(adapter, "00:11:22:33:44:77", 76, deviceData))
        // The device with id 76 does not match, so the last script is still the start answer.
        assertTrue(scripts().startsWith("mtNativeBridge.resolvePromise("))
        callback.onScanResult(1, advertisement(adapter, "00:11:22:33:44:55", 1729, deviceData))
        val delivered = scripts()
        assertTrue(delivered, delivered.startsWith("flexIo.onDevice({") && delivered.contains(Base64.encodeToString(deviceData, Base64.NO_WRAP).replace("=", "\\u003d")))

        page.post("flexIo_stopBleScan", promiseId = "p2")
        assertTrue(leScanner.activeScans.isEmpty())
    }

    @Test
    fun scanWaitsForTheUserToTurnBluetoothOn() {
        shadowOf(adapter).setEnabled(false)
        page.post("flexIo_startBleScan", options)
        // Starting a scan with Bluetooth off asks the user to enable it instead of answering the
        // page.
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        shadowOf(adapter).setEnabled(true)
        // The answer and the scan come only after RESULT_OK comes back with Bluetooth now on.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(page.answer()!!.getJSONObject("data").getBoolean("successful"))
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
    }
}
