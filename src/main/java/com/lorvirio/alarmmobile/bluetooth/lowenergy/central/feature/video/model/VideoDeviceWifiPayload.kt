/*
 * Models the Wi-Fi credentials sent to a video device as a sealed class with two variants that
 * have identical Moshi field mappings. Each variant serializes itself through the parent's
 * JsonParser, passing its own class so that variant's generated adapter applies. The JSON keys are
 * SSID, key, encryptionType and keyEncrypted. When the parser returns null, toJson yields "{}"
 * instead.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model

import com.lorvirio.alarmmobile.bluetooth.common.util.json.JsonParser
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

sealed class VideoDeviceWifiPayload {
    @JsonClass(generateAdapter = true)
    data class FusionDevicesWifiPayload(
        @Json(name = "SSID")
        override val ssid: String,
        @Json(name = "key")
        override val password: String,
        @Json(name = "encryptionType")
        override val encryptionType: String,
        @Json(name = "keyEncrypted")
        override val isPasswordEncrypted: Boolean,
    ) : VideoDeviceWifiPayload() {
        /**
         * The elvis fallback keeps the result non-null, so a failed serialization produces the
         * string "{}".
         */
        override fun toJson(): String {
            return jsonParser.toJson(this, FusionDevicesWifiPayload::class.java) ?: EMPTY_JSON_RESPONSE
        }
    }

    @JsonClass(generateAdapter = true)
    data class ChiconyDevicesWifiPayload(
        @Json(name = "SSID")
        override val ssid: String,
        @Json(name = "key")
        override val password: String,
        @Json(name = "encryptionType")
        override val encryptionType: String,
        @Json(name = "keyEncrypted")
        override val isPasswordEncrypted: Boolean,
    ) : VideoDeviceWifiPayload() {
        override fun toJson(): String {
            return jsonParser.toJson(this, ChiconyDevicesWifiPayload::class.java) ?: EMPTY_JSON_RESPONSE
        }
    }

    abstract fun toJson(): String

    /**
     * Each variant overrides these through its constructor parameters. Code holding the base type
     * can read them without knowing the variant.
     */
    abstract val encryptionType: String
    abstract val password: String
    abstract val ssid: String
    abstract val isPasswordEncrypted: Boolean

    /**
     * Each payload instance builds its own parser at construction. The property is protected, so
     * only subclasses can reach it.
     */
    protected val jsonParser: JsonParser = JsonParser()

    companion object {
        private const val EMPTY_JSON_RESPONSE = "{}"
    }
}
