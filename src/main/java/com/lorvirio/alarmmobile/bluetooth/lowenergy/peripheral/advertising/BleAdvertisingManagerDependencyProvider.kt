/*
 * Supplies BleAdvertisingManagerImpl with its collaborators: a permission validator, the platform
 * LE advertiser and new builders for advertising settings and data, so another provider can be
 * passed in to replace them.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.peripheral.advertising

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context

import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProvider
import com.lorvirio.alarmmobile.bluetooth.common.util.BluetoothAdapterProviderImpl
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidator
import com.lorvirio.alarmmobile.bluetooth.common.validation.BluetoothValidatorImpl

class BleAdvertisingManagerDependencyProvider(private val context: Context) {
    private val adapterProvider : BluetoothAdapterProvider = BluetoothAdapterProviderImpl

    val bluetoothValidator : BluetoothValidator = BluetoothValidatorImpl(context)

    /**
     * Fetched from the adapter on every call rather than cached.
     */
    fun getBleAdvertiser(): BluetoothLeAdvertiser = adapterProvider.getBluetoothAdapter(context)!!.bluetoothLeAdvertiser

    fun provideAdvertiseDataBuilder() = AdvertiseData.Builder()

    /**
     * Each call returns a new builder, so settings from one start are not carried into the next.
     */
    fun provideAdvertiseSettingsBuilder() = AdvertiseSettings.Builder()
}
