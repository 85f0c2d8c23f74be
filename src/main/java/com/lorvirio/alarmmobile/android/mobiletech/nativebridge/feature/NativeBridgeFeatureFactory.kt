package com.lorvirio.alarmmobile.android.mobiletech.nativebridge.feature

import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.BaseNativeBridgeFeature
import com.lorvirio.alarmmobile.android.mobiletech.nativebridge.NativeBridgeFeatureEnum

object NativeBridgeFeatureFactory {
    /**
     * Builds exactly one instance per enum entry the first time the object is used. Later lookups
     * share that instance rather than creating new ones.
     */
    private val features = NativeBridgeFeatureEnum.values().associateWith { it.featureInitializer.invoke() }

    @JvmStatic
    fun getFeatureForEnum(featureEnum: NativeBridgeFeatureEnum): BaseNativeBridgeFeature? {
        return features[featureEnum]
    }

    /**
     * @return a List of String, each string is a feature action that is supported on the current device
     */
    fun getSupportedFeatures(): List<String> {
        // Reflects isSupported at call time.
        return NativeBridgeFeatureEnum.values().filter { it.isSupported }.map { it.value }
    }
}
