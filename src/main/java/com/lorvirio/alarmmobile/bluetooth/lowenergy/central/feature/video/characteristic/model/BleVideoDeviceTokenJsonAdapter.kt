/*
 * Reads and writes BleVideoDeviceToken as a JSON object with one bleDeviceToken string key, using
 * Moshi's string adapter. The token has no fallback value, so fromJson fails unless the key is
 * present with a non-null string. toJson rejects a null value and always writes the key.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BleVideoDeviceTokenJsonAdapter(moshi: Moshi) : JsonAdapter<BleVideoDeviceToken>() {
    private val options = JsonReader.Options.of("bleDeviceToken")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "bleDeviceToken")

    override fun toString(): String = "GeneratedJsonAdapter(BleVideoDeviceToken)"

    override fun fromJson(reader: JsonReader): BleVideoDeviceToken {
        var bleDeviceToken: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws at once; if the key repeats, the last value wins.
                    bleDeviceToken = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("bleDeviceToken", "bleDeviceToken", reader)
                }
                -1 -> {
                    // Unknown keys are skipped, so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // If the key never appeared, the variable is still null here. A missing-property error is
        // then thrown after the whole object has been consumed.
        return BleVideoDeviceToken(
            bleDeviceToken = bleDeviceToken
                ?: throw Util.missingProperty("bleDeviceToken", "bleDeviceToken", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: BleVideoDeviceToken?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bleDeviceToken")
        stringAdapter.toJson(writer, value_.bleDeviceToken)
        writer.endObject()
    }
}
