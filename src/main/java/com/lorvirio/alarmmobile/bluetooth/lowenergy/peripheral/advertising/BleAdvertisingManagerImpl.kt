/*
 * Starts and stops BLE advertising after a permission check, taking the advertiser, validator and
 * builders from a dependency provider that can be injected. Start builds settings from the
 * connectable and discoverable flags and data holding only the device name, then hands both, with
 * the caller's callback, to the platform advertiser. Stop passes that callback back so the
 * platform can find the advertising set. Both throw BleAdvertisingException before touching the
 * advertiser when permissions are missing.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising

import android.bluetooth.le.AdvertiseCallback
import android.content.Context
import android.os.Build

class BleAdvertisingManagerImpl(context: Context, private val bleAdvertisingManagerDependencyProvider : BleAdvertisingManagerDependencyProvider = BleAdvertisingManagerDependencyProvider(context)) :
    BleAdvertisingManager {

    companion object {
        const val BLUETOOTH_PERMISSIONS_NOT_GRANTED_MESSAGE = "BLUETOOTH PERMISSIONS NOT GRANTED"

        const val PERMISSIONS_NOT_GRANTED_ERROR = 6
    }

    private fun checkPermission() = bleAdvertisingManagerDependencyProvider.bluetoothValidator.areBleAdvertisingPermissionsGranted()

    @Throws(BleAdvertisingException::class)
    override fun startAdvertising(isDiscoverable: Boolean, isConnectable: Boolean, advertisingCallback: AdvertiseCallback) {
        if (!checkPermission()) {
            throw BleAdvertisingException(BLUETOOTH_PERMISSIONS_NOT_GRANTED_MESSAGE)
        }

        val advertiseSettings = bleAdvertisingManagerDependencyProvider.provideAdvertiseSettingsBuilder()
            .setConnectable(isConnectable)
            .apply {
                // The discoverable setting exists only from API 34; on older versions the flag is
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    setDiscoverable(isDiscoverable)
                }
            }
            .build()

        val advertiseData = bleAdvertisingManagerDependencyProvider.provideAdvertiseDataBuilder().setIncludeDeviceName(true).build()

        // Success or failure arrives later through the callback, not as a result of this call.
        bleAdvertisingManagerDependencyProvider.getBleAdvertiser().startAdvertising(advertiseSettings, advertiseData, advertisingCallback)
    }

    @Throws(BleAdvertisingException::class)
    override fun stopAdvertising(advertisingCallback: AdvertiseCallback) {
        if (!checkPermission()) {
            throw BleAdvertisingException(BLUETOOTH_PERMISSIONS_NOT_GRANTED_MESSAGE)
        }

        bleAdvertisingManagerDependencyProvider.getBleAdvertiser().stopAdvertising(advertisingCallback)
    }
}
