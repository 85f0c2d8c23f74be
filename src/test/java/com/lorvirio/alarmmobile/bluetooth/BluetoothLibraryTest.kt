/*
 * Tests the app's Bluetooth library against Robolectric's Bluetooth shadows: the requirement
 * validator, the LE scanner, the GATT client connection and the advertiser. Each test prepares the
 * adapter with bluetoothReady and feeds scan results or GATT callbacks in through the shadows. The
 * library's event flows are collected into plain lists by coroutines launched in a MainScope. That
 * scope runs on the main looper, so every step is followed by idling the looper, or by advancing
 * its clock for timeouts, before events are checked. The scope is cancelled after each test, which
 * stops the collectors.
 */
package com.lorvirio.alarmmobile.bluetooth

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.content.pm.PackageManager
import com.lorvirio.alarmmobile.bluetooth.common.permission.BluetoothPermissions
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothStateProviderImpl
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirement
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothRequirementError
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidatorImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.CameraAccumulatedScanConfig
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnectionImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleGattConnectionEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicDataHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicHandler
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.characteristic.BleGattCharacteristicUtf8Parser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleCentralScannerImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.BleScanEvent
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.scanning.MatchDeviceResult
import com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising.BleAdvertisingException
import com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising.BleAdvertisingManagerImpl
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BluetoothLibraryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * MainScope dispatches on the main thread, so its coroutines advance only as the test idles
     * the main looper.
     */
    private val scope = MainScope()

    @After
    fun tearDown() = scope.cancel()

    /**
     * The central-role permission set that every validator call in these tests checks.
     */
    private val central = BluetoothPermissions.bleCentralPermissions

    @Test
    fun validatorTellsWhatIsMissing() {
        // The checks resolve in order. With no BLE feature the device is unsupported; with the
        // feature but no grants, a permission error is returned; with grants but the adapter off,
        // Bluetooth is not enabled. Only all three together meet the requirements.
        assertEquals(BluetoothRequirementError.DeviceNotSupported, BluetoothValidatorImpl(app).validateBluetoothRequirements(central))
        val adapter = app.bluetoothReady(granted = false)
        assertTrue(BluetoothValidatorImpl(app).validateBluetoothRequirements(central) is BluetoothRequirementError.PermissionNotGranted)
        // Only the grants are needed from this second call. The earlier adapter reference still
        // controls the state the validator sees, as the enable and disable steps below depend on.
        app.bluetoothReady()
        shadowOf(adapter).setEnabled(false)
        assertEquals(BluetoothRequirementError.BluetoothNotEnabled, BluetoothValidatorImpl(app).validateBluetoothRequirements(central))
        shadowOf(adapter).setEnabled(true)
        assertEquals(BluetoothRequirement.RequirementsMet, BluetoothValidatorImpl(app).validateBluetoothRequirements(central))
    }

    /**
     * The collector is launched and the looper idled before the scanner is returned, so it is
     * already subscribed when scanning starts and no early event is missed.
     */
    private fun scanner(adapter: android.bluetooth.BluetoothAdapter, events: MutableList<BleScanEvent>): BleCentralScannerImpl {
        val scanner = BleCentralScannerImpl(app, adapter, scope, BluetoothValidatorImpl(app), BluetoothStateProviderImpl)
        scope.launch { scanner.scanEventFlow.collect { events += it } }
        ShadowLooper.idleMainLooper()
        return scanner
    }

    /**
     * Manufacturer data that the camera scan config accepts under manufacturer id 1729, as the
     * first scan test shows.
     */
    private val cameraData = byteArrayOf(0, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)

    @Test
    fun cameraScanAccumulatesMatchingDevicesUntilItsTimeout() {
        val adapter = app.bluetoothReady()
        val leScanner = shadowOf(adapter.bluetoothLeScanner)
        // Four results are added: the same address twice (the second with a stronger signal),
        // another address with the right id but other data, and a third address with a different
        // manufacturer id. Only the first address is reported, and only once.
        leScanner.addScanResult(advertisement(adapter, "00:11:22:33:44:55", 1729, cameraData, "V723"))
        leScanner.addScanResult(advertisement(adapter, "00:11:22:33:44:55", 1729, cameraData, "V723", rssi = -40))
        leScanner.addScanResult(advertisement(adapter, "00:11:22:33:44:66", 1729, byteArrayOf(1, 0, 9, 9)))
        leScanner.addScanResult(advertisement(adapter, "00:11:22:33:44:77", 76, cameraData))
        val events = mutableListOf<BleScanEvent>()
        val config = CameraAccumulatedScanConfig()
        val scanner = scanner(adapter, events)
        // The accumulated scan holds its matches until the 5000 ms timeout instead of reporting
        // each one, so nothing has arrived after the first idle.
        scanner.startScan(config.scanFilters, config.scanSettings, config.matchDeviceCriteria, 5_000)
        ShadowLooper.idleMainLooper()
        assertTrue(events.isEmpty())

        // Advancing the looper clock by five seconds fires the timeout, which emits one
        // DeviceListFound with the de-duplicated list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val found = events.single() as BleScanEvent.DeviceListFound
        assertEquals(listOf("00:11:22:33:44:55"), found.resultList.map { it.device.address })

        // The next scan starts from an empty list; the list already handed on stays as it was.
        val nothing = listOf(ScanFilter.Builder().setManufacturerData(1729, byteArrayOf(7)).build())
        scanner.startScan(nothing, config.scanSettings, config.matchDeviceCriteria, 5_000)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("00:11:22:33:44:55"), found.resultList.map { it.device.address })
        // Stopped explicitly, so the second scan's timeout cannot fire after the test.
        scanner.stopScan()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun singleMatchStopsTheScanAndNoMatchTimesOut() {
        val adapter = app.bluetoothReady()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement(adapter, "00:11:22:33:44:55", 1729, cameraData))
        val events = mutableListOf<BleScanEvent>()
        val scanner = scanner(adapter, events)
        // A null filter list lets every result reach the match lambda. SuccessfulMatch ends the
        // scan at once with a single DeviceFound whose auto-connect flag is the value the match
        // gave.
        scanner.startScan(null, CameraAccumulatedScanConfig().scanSettings, { _, _ -> MatchDeviceResult.SuccessfulMatch(true) }, 5_000)
        ShadowLooper.idleMainLooper()
        val found = events.single() as BleScanEvent.DeviceFound
        assertTrue(found.shouldAutoConnectToGatt)
        assertTrue(!scanner.isScanning)

        events.clear()
        val nothing = listOf(ScanFilter.Builder().setManufacturerData(1729, byteArrayOf(7)).build())
        // No result passes this filter and the criterion only continues, so the 1000 ms timeout
        // ends the scan with ScanTimedOutWithNoResults as its only event.
        scanner.startScan(nothing, CameraAccumulatedScanConfig().scanSettings, { _, _ -> MatchDeviceResult.ContinueScanning }, 1_000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(BleScanEvent.ScanTimedOutWithNoResults), events)
    }

    @Test
    fun turningBluetoothOffStopsTheScan() {
        val adapter = app.bluetoothReady()
        val events = mutableListOf<BleScanEvent>()
        val scanner = scanner(adapter, events)
        // The 60 s timeout is far beyond anything this test advances, so only Bluetooth going off
        // can stop the scan.
        scanner.startScan(null, CameraAccumulatedScanConfig().scanSettings, { _, _ -> MatchDeviceResult.ContinueScanning }, 60_000)
        ShadowLooper.idleMainLooper()
        assertTrue(scanner.isScanning)
        // The scanner learns of the change through the ACTION_STATE_CHANGED broadcast that
        // turnBluetoothOff sends, and reports it as its only event.
        app.turnBluetoothOff(adapter)
        assertEquals(listOf(BleScanEvent.ScanStoppedFromBluetoothDisabled), events)
        assertTrue(!scanner.isScanning)
    }

    /**
     * The test's own service, with a readable and writable name characteristic and a notify-only
     * status characteristic.
     */
    private val service = UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb")
    private val nameId = UUID.fromString("0000aaa1-0000-1000-8000-00805f9b34fb")
    private val statusId = UUID.fromString("0000aaa2-0000-1000-8000-00805f9b34fb")

    @Test
    fun gattConnectionRunsQueuedOperationsAndDeliversNotifications() {
        val adapter = app.bluetoothReady()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        val name = BluetoothGattCharacteristic(nameId, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, 0).apply { value = "V723".toByteArray() }
        val status = BluetoothGattCharacteristic(statusId, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            // The 0x2902 Client Characteristic Configuration descriptor is where a subscription is
            // written, so the notifying characteristic needs it.
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        }
        val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(name)
            addCharacteristic(status)
        }
        val connection = BleCentralGattConnectionImpl(app, scope, BluetoothValidatorImpl(app), BluetoothStateProviderImpl)
        val events = mutableListOf<Any>()
        // Connection and characteristic events land in one list, in the order the two collectors
        // receive them.
        scope.launch { connection.gattConnectionEventFlow.collect { events += it } }
        scope.launch { connection.gattCharacteristicEventFlow.collect { events += it } }
        val received = mutableListOf<String>()
        // Both handlers decode bytes as UTF-8 and append the text to received, so reads and
        // notifications show up in one ordered list.
        connection.addCharacteristicHandlers(mapOf(
            nameId to BleGattCharacteristicHandler(BleGattCharacteristicUtf8Parser(), BleGattCharacteristicDataHandler<String> { received += it }),
            statusId to BleGattCharacteristicHandler(BleGattCharacteristicUtf8Parser(), BleGattCharacteristicDataHandler<String> { received += it }),
        ))

        connection.connectToGatt(device, false)
        ShadowLooper.idleMainLooper()
        // connectToGatt opened exactly one client on the device. Its services and notification
        // permission are set on the shadow before the connection is reported, because the
        // connection goes straight on to service discovery.
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.single())
        gatt.addDiscoverableService(gattService)
        gatt.allowCharacteristicNotification(status)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        ShadowLooper.idleMainLooper()
        assertTrue(events.containsAll(listOf(BleGattConnectionEvent.Connecting, BleGattConnectionEvent.BleGattConnected, BleGattConnectionEvent.BleGattServicesDiscovered)))

        // Two operations are queued on the name characteristic. The read delivers V723 to the
        // handler, because the write of V724 runs only after it.
        connection.performGattCharacteristicOperation(service, nameId) {
            it.readCharacteristic()
            it.writeCharacteristic("V724".toByteArray())
        }
        connection.performGattCharacteristicOperation(service, statusId) { it.subscribeToCharacteristicNotifications() }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("V723"), received)
        // The last bytes written are the subscription's descriptor value, not the name write, so
        // the subscription ran after both name operations.
        assertArrayEquals(byteArrayOf(1, 0), gatt.latestWrittenBytes)

        // Calls the client's callback directly, as the stack would on a notification, with the new
        // value passed in rather than read from the characteristic.
        gatt.gattCallback.onCharacteristicChanged(shadowOf(device).bluetoothGatts.single(), status, "connected".toByteArray())
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("V723", "connected"), received)

        // A subscription that the characteristic cannot take leaves the queue free for the next operation.
        connection.performGattCharacteristicOperation(service, nameId) {
            it.subscribeToCharacteristicNotifications()
            it.readCharacteristic()
        }
        ShadowLooper.idleMainLooper()
        // The read queued after the refused subscription still runs and adds a third value.
        assertEquals(3, received.size)

        val missing = UUID.randomUUID()
        // An unknown characteristic UUID is reported as CharacteristicDoesNotExist carrying that
        // UUID, and nothing is read.
        connection.performGattCharacteristicOperation(service, missing) { it.readCharacteristic() }
        ShadowLooper.idleMainLooper()
        assertEquals(missing, (events.last() as BleGattCharacteristicEvent.CharacteristicDoesNotExist).characteristicUuid)

        // Bluetooth going off ends the connection with its own disconnect event, distinct from the
        // one a peripheral disconnect gives.
        app.turnBluetoothOff(adapter)
        assertEquals(BleGattConnectionEvent.BleGattDisconnectFromBluetoothDisabled, events.last())
    }

    @Test
    fun peripheralDisconnectReleasesTheGattClient() {
        val device = app.bluetoothReady().getRemoteDevice("00:11:22:33:44:55")
        val connection = BleCentralGattConnectionImpl(app, scope, BluetoothValidatorImpl(app), BluetoothStateProviderImpl)
        val events = mutableListOf<BleGattConnectionEvent>()
        scope.launch { connection.gattConnectionEventFlow.collect { events += it } }
        connection.connectToGatt(device, false)
        ShadowLooper.idleMainLooper()
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        ShadowLooper.idleMainLooper()
        assertEquals(BleGattConnectionEvent.BleGattDisconnected, events.last())
        // A peripheral disconnect makes the connection close its BluetoothGatt, so the single
        // client the shadow recorded ends up closed.
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.single()).isClosed)
    }

    @Test
    fun advertisingNeedsItsPermissionAndSendsTheDeviceName() {
        // Left empty: the test reads the advertiser's state through its shadow, not through
        // callbacks.
        val callback = object : AdvertiseCallback() {}
        val adapter = app.bluetoothReady(granted = false)
        // Without the advertise permission, startAdvertising throws BleAdvertisingException with
        // the class's constant message instead of starting.
        val refused = runCatching { BleAdvertisingManagerImpl(app).startAdvertising(true, true, callback) }.exceptionOrNull()
        assertEquals(BleAdvertisingManagerImpl.BLUETOOTH_PERMISSIONS_NOT_GRANTED_MESSAGE, (refused as BleAdvertisingException).message)

        app.bluetoothReady()
        BleAdvertisingManagerImpl(app).startAdvertising(true, true, callback)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // After the grant, exactly one advertisement request reaches the system advertiser, and
        // its data includes the device name.
        assertEquals(1, advertiser.advertisementRequestCount)
        assertTrue(advertiser.lastAdvertisingData.includeDeviceName)
    }
}
