/*
 * Contract to start and stop BLE advertising; stopping takes the same callback object that started
 * it, and both calls may throw BleAdvertisingException.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising

import android.bluetooth.le.AdvertiseCallback

interface BleAdvertisingManager {
    @Throws(BleAdvertisingException::class)
    fun startAdvertising(isDiscoverable: Boolean, isConnectable: Boolean, advertisingCallback : AdvertiseCallback) 
    @Throws(BleAdvertisingException::class)
    fun stopAdvertising(advertisingCallback : AdvertiseCallback)
}
