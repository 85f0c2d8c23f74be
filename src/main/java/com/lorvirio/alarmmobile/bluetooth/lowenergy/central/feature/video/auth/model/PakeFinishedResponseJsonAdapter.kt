/*
 * Converts PakeFinishedResponse to and from JSON with Moshi, reading and writing the single
 * successStatus key through a boolean adapter. fromJson records in mask0 whether the key appeared.
 * If it did, fromJson calls the constructor directly; if not, it uses a reflected constructor that
 * applies the declared default. That constructor is looked up once and cached for later calls.
 * toJson rejects null and always writes the key.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PakeFinishedResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PakeFinishedResponse>() {
    private val options = JsonReader.Options.of("successStatus")
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "isSuccessful")
    /**
     * Volatile so a cached constructor is seen across threads; two threads racing here only repeat
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PakeFinishedResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(PakeFinishedResponse)"

    override fun fromJson(reader: JsonReader): PakeFinishedResponse {
        var isSuccessful: Boolean? = false
        // All bits set means every parameter still takes its default; bit 0 stands for
        // isSuccessful.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null throws instead of clearing the bit, and a repeated key keeps the
                    // last value read.
                    isSuccessful = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("isSuccessful", "successStatus", reader)
                    mask0 = 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown keys are skipped, so extra fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: {"successStatus":true} leaves mask0 at 0xfffffffe and builds directly, while {}
        // keeps -1, so false comes from the default.
        return if (mask0 == 0xfffffffe.toInt()) {
            PakeFinishedResponse(isSuccessful = isSuccessful!!)
        } else {
            // Missing fields fall back to the defaults through the synthetic constructor
            val ctor = constructorRef
                ?: PakeFinishedResponse::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            ctor.newInstance(isSuccessful, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PakeFinishedResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("successStatus")
        booleanAdapter.toJson(writer, value_.isSuccessful)
        writer.endObject()
    }
}
