/*
 * Maps a second Wi-Fi payload type to a JSON object with SSID, key, encryptionType and
 * keyEncrypted, storing the password under key and the encryption flag under keyEncrypted. Values
 * go through Moshi's String and Boolean adapters. fromJson collects fields into nullable locals
 * while scanning the object and skips unknown keys. It constructs the payload after endObject, and
 * a missing or null required key throws a JsonDataException. toJson emits the four keys in one
 * fixed order.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VideoDeviceWifiPayload_FusionDevicesWifiPayloadJsonAdapter(moshi: Moshi) :
    JsonAdapter<VideoDeviceWifiPayload.FusionDevicesWifiPayload>() {
    /**
     * Index order must stay in step with the when branches in fromJson; swapping two names would
     * store each value in the other's field.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "SSID",
        "key",
        "encryptionType",
        "keyEncrypted",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "ssid",
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "isPasswordEncrypted",
    )

    /**
     * 69 is the 21-character prefix plus the 47-character type name plus the closing parenthesis.
     */
    override fun toString(): String = buildString(69) {
        append("GeneratedJsonAdapter(").append("VideoDeviceWifiPayload.FusionDevicesWifiPayload")
            .append(')')
    }

    override fun fromJson(reader: JsonReader): VideoDeviceWifiPayload.FusionDevicesWifiPayload {
        // Null marks a key not yet seen; a repeated key overwrites the earlier value.
        var ssid: String? = null
        var password: String? = null
        var encryptionType: String? = null
        var isPasswordEncrypted: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName yields the matching index from options, or -1 for any other name.
            when (reader.selectName(options)) {
                0 -> ssid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "ssid",
                    "SSID",
                    reader,
                )

                1 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "password",
                    "key",
                    reader,
                )

                2 -> encryptionType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "encryptionType",
                    "encryptionType",
                    reader,
                )

                // A keyEncrypted holding null is rejected immediately, separately from the case
                // where the key is absent.
                3 -> isPasswordEncrypted = booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("isPasswordEncrypted", "keyEncrypted", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Named arguments are evaluated in the order written, so if both SSID and key are absent
        // the error names ssid.
        return VideoDeviceWifiPayload.FusionDevicesWifiPayload(
            ssid = ssid ?: throw Util.missingProperty("ssid", "SSID", reader),
            password = password ?: throw Util.missingProperty("password", "key", reader),
            encryptionType = encryptionType ?: throw Util.missingProperty(
                "encryptionType",
                "encryptionType",
                reader,
            ),
            isPasswordEncrypted = isPasswordEncrypted ?: throw Util.missingProperty(
                "isPasswordEncrypted",
                "keyEncrypted",
                reader,
            ),
        )
    }

    override fun toJson(writer: JsonWriter, value_: VideoDeviceWifiPayload.FusionDevicesWifiPayload?) {
        // Writing null is refused; wrap the adapter with nullSafe() to allow it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("SSID")
        stringAdapter.toJson(writer, value_.ssid)
        writer.name("key")
        stringAdapter.toJson(writer, value_.password)
        writer.name("encryptionType")
        stringAdapter.toJson(writer, value_.encryptionType)
        writer.name("keyEncrypted")
        booleanAdapter.toJson(writer, value_.isPasswordEncrypted)
        writer.endObject()
    }
}
