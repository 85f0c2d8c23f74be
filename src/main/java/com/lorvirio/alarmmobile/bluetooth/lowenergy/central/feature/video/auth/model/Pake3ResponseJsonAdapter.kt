/*
 * Converts Pake3Response to and from a JSON object holding a single key, cA. fromJson reads cA if
 * present and skips anything else. A present cA goes to the plain constructor. An absent one goes
 * through the Kotlin default-argument constructor, fetched reflectively on first need and kept in
 * constructorRef.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Pake3ResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Pake3Response>() {

    /**
     * selectName maps cA to 0 and every other key to -1.
     */
    private val options = JsonReader.Options.of(
        "cA"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "cA"
    )

    /**
     * Volatile cache of the reflective constructor; concurrent first calls may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<Pake3Response>? = null

    override fun fromJson(reader: JsonReader): Pake3Response {
        var ca: String? = null
        var cA_set = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ca = stringAdapter.fromJson(reader)
                    if (ca == null) {
                        // An explicit null for cA is an error, not a request for the default.
                        throw Util.unexpectedNull("cA", "cA", reader)
                    }
                    cA_set = true
                }
                -1 -> {
                    // Skipping both the name and the value lets unknown fields pass without error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (cA_set) {
            return Pake3Response(
                cA = ca as String,
            )
        } else {
            // A set bit tells the synthetic constructor to use the default for that parameter
            val bitmask = BooleanArray(1).let { flags ->
                if (cA_set) {
                    flags[0] = true
                }

                // Reached only without cA, so no flag is set and the mask stays -1, which defaults
                // cA to an empty string.
                flags.foldIndexed(-1) { index: Int, acc: Int, flag: Boolean ->
                    if (flag) acc and (1 shl index).inv() else acc
                }
            }

            val constructor: Constructor<Pake3Response> = constructorRef
            ?: Pake3Response::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }

            return constructor.newInstance(
                ca,
                bitmask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Pake3Response?) {
        // cA is written even when it is empty; null inputs throw here.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("cA")
        stringAdapter.toJson(writer, value_.cA)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(35) {
            append("GeneratedJsonAdapter(").append("Pake3Response").append(')')
        }
    }
}
