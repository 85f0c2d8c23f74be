/*
 * Runs BleAdvertisingManagerImpl under Robolectric's shadows. The device is given the Bluetooth LE
 * feature, the advertise and connect permissions and an enabled adapter, all before
 * startAdvertising is called. What the shadow advertiser recorded is then printed, and advertising
 * is stopped.
 */
package com.lorvirio.alarmmobile.examples

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.content.pm.PackageManager
import com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising.BleAdvertisingManagerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Bluetooth library's advertising call, which no program here reaches: a device with Bluetooth LE turned on
 * advertises its name. Run it with the README's command; it is an example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class AdvertisingExample {
    @Test
    fun advertise() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)

        val manager = BleAdvertisingManagerImpl(app)
        val callback = object : AdvertiseCallback() {
            // These callbacks only print; nothing here checks which one runs.
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = println("Advertising started: $settingsInEffect")
            override fun onStartFailure(errorCode: Int) = println("Advertising failed: $errorCode")
        }
        manager.startAdvertising(isDiscoverable = true, isConnectable = true, advertisingCallback = callback)
        // The shadow counts start requests and keeps the last advertising data, so these lines
        // show what the manager asked the platform for.
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        println("Advertisements requested: ${advertiser.advertisementRequestCount}")
        println("Data sent: ${advertiser.lastAdvertisingData}")
        // The callback given to startAdvertising is passed again here. Android's
        // BluetoothLeAdvertiser identifies a running advertisement by its callback object.
        manager.stopAdvertising(callback)
        println("Advertising stopped")
    }
}
