package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video

import android.content.Context

import com.lorvirio.alarmmobile.bluetooth.common.util.json.JsonParser
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager.BleSpake2AuthenticationManager
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.manager.BleVideoDeviceSpake2AuthManager
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.BleCameraVersioningHelper
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.BleCameraVersioningHelperImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.feature.BleVersionFeaturesImpl
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.strategy.BleVersionFeatureStrategy
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload.AuthVideoDeviceWifiPayloadGenerator
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload.NonAuthVideoDeviceWifiPayloadGenerator
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.wifipayload.VideoDeviceWifiPayloadGenerator
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt.BleCentralGattConnection
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManager
import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager.BleCentralManagerImpl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Used for injecting dependencies that are required for implementing the
 * [BleCameraWifiProvisioner]. The dependencies are manually passed
 * to creators of [BleCameraWifiProvisioner].
 */
class BleCameraWifiProvisionerDependencyProvider(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Provides the shared [BleCentralManager] instance.
     */
    fun provideBleCentralManager(): BleCentralManager =
        BleCentralManagerImpl.getInstance(context, coroutineScope)

    /**
     * Provides [BleCameraVersioningHelper]
     * @param moduleVersion is version of this BLE module
     * @param firmwareVersion is the version of camera hardware to identify a particular firmware
     * when application sends commands to camera
     */
    fun provideBleCameraVersioningHelper(
        moduleVersion: String,
        firmwareVersion: String
    ): BleCameraVersioningHelper
    {
        // Builds a new helper, feature set and strategy on every call from the two version strings
        // passed in. Callers need a fresh call when either version changes.
        return BleCameraVersioningHelperImpl(
            bleVersionFeatures = BleVersionFeaturesImpl(
                moduleVersion = moduleVersion,
                firmwareVersion = firmwareVersion,
                versionFeatureStrategy = BleVersionFeatureStrategy()
            )
        )
    }

    /**
     * Provide JsonParser class
     */
    fun provideJsonHelper(): JsonParser {
        // Creates a new parser on each call. A caller wanting one shared parser must keep the
        // returned instance.
        return JsonParser()
    }

    /**
     * Provide main dispatcher
     */
    fun provideMainImmediateDispatcher(): CoroutineDispatcher {
        // The immediate dispatcher runs work straight away when already on the main thread instead
        // of posting it to the queue.
        return Dispatchers.Main.immediate
    }

    /**
     * Initiate [BleSpake2AuthenticationManager].
     *
     * @return BleSpake2AuthenticationManager
     */
    internal fun provideAuthManager(
        bleCentralGattConnection: BleCentralGattConnection,
        jsonParser: JsonParser
    ): BleSpake2AuthenticationManager {
        // The auth manager is given this provider's coroutineScope, the same scope that is handed
        // to the central manager.
        return BleVideoDeviceSpake2AuthManager(bleCentralGattConnection, coroutineScope, jsonParser)
    }

    /**
     * Return implementation of [VideoDeviceWifiPayloadGenerator] based on whether auth is supported.
     *
     * @return [AuthVideoDeviceWifiPayloadGenerator] or [NonAuthVideoDeviceWifiPayloadGenerator]
     *
     */
    internal fun provideWifiPayloadGenerator(
        versioningHelper: BleCameraVersioningHelper,
        bleCentralGattConnection: BleCentralGattConnection
    ): VideoDeviceWifiPayloadGenerator =
        if (versioningHelper.isAuthSupported()) {
            // The auth generator takes no GATT connection in its constructor.
            AuthVideoDeviceWifiPayloadGenerator()
        } else {
            // Chosen whenever the helper reports no auth support. This generator is the only one
            // given the GATT connection.
            NonAuthVideoDeviceWifiPayloadGenerator(bleCentralGattConnection)
        }
}
