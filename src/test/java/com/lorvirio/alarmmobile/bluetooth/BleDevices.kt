package com.lorvirio.alarmmobile.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Sets up Robolectric's Bluetooth stack as a device with Bluetooth LE, turned on and permitted. */
fun Application.bluetoothReady(granted: Boolean = true): BluetoothAdapter {
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    if (granted) shadowOf(this).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    val adapter = getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    return adapter
}

/** Turns Bluetooth off and tells the app, as the system does. */
fun Application.turnBluetoothOff(adapter: BluetoothAdapter) {
    shadowOf(adapter).setEnabled(false)
    sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    ShadowLooper.idleMainLooper()
}

/** An advertisement: manufacturer data under [manufacturerId] and, when given, a complete local name. */
fun advertisement(adapter: BluetoothAdapter, address: String, manufacturerId: Int, data: ByteArray, name: String? = null, rssi: Int = -60): ScanResult {
    val manufacturer = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), manufacturerId.toByte(), (manufacturerId shr 8).toByte()) + data
    val local = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: ByteArray(0)
    return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(manufacturer + local), rssi, System.nanoTime())
}
