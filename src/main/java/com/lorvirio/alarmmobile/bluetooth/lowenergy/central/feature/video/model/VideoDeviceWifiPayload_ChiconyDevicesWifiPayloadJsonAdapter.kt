/*
 * Reads and writes one Wi-Fi payload type as a JSON object with the keys SSID, key, encryptionType
 * and keyEncrypted, passing each value to Moshi's String or Boolean adapter. fromJson makes one
 * pass over the object, routing each key by its index in options into a nullable local. It builds
 * the payload only after the object closes, so a key that is absent or holds null raises a
 * JsonDataException that names both the property and the JSON key. toJson writes all four keys in
 * a fixed order.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VideoDeviceWifiPayload_ChiconyDevicesWifiPayloadJsonAdapter(moshi: Moshi) :
    JsonAdapter<VideoDeviceWifiPayload.ChiconyDevicesWifiPayload>() {
    /**
     * selectName returns the position of a name in this list, so the order here must match the 0
     * to 3 branches in fromJson.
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
     * Capacity 70 is the exact result length: the 21-character prefix, the 48-character type name
     * and the closing parenthesis.
     */
    override fun toString(): String = buildString(70) {
        append("GeneratedJsonAdapter(").append("VideoDeviceWifiPayload.ChiconyDevicesWifiPayload")
            .append(')')
    }

    override fun fromJson(reader: JsonReader): VideoDeviceWifiPayload.ChiconyDevicesWifiPayload {
        // Each local stays null until its key is read; if a key appears twice, the later value
        // wins.
        var ssid: String? = null
        var password: String? = null
        var encryptionType: String? = null
        var isPasswordEncrypted: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once instead of being reported later as a
                // missing property.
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

                3 -> isPasswordEncrypted = booleanAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("isPasswordEncrypted", "keyEncrypted", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Required keys are checked only after the whole object is consumed; for example
        // {"SSID":"a","key":"b","encryptionType":"c"} gets past this point and then fails on the
        // absent keyEncrypted.
        reader.endObject()
        return VideoDeviceWifiPayload.ChiconyDevicesWifiPayload(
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

    override fun toJson(writer: JsonWriter, value_: VideoDeviceWifiPayload.ChiconyDevicesWifiPayload?) {
        // A null payload is rejected; callers that need to write null wrap this adapter with
        // nullSafe().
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
