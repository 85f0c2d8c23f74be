/*
 * Reads and writes PBKDFParametersResponse as a JSON object with keys salt and iterations.
 * fromJson makes one pass over the object and keeps each known value plus a flag saying it was
 * seen. With both present it calls the plain constructor. Otherwise it turns the flags into a
 * bitmask and calls the Kotlin default-argument constructor, found once by reflection and cached
 * in constructorRef.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PBKDFParametersResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PBKDFParametersResponse>() {

    /**
     * selectName yields 0 for salt, 1 for iterations and -1 for other keys, matching the when
     * branches below.
     */
    private val options = JsonReader.Options.of(
        "salt",
        "iterations"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "salt"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
		"iterations"
    )

    /**
     * Filled on first use; volatile so other threads see it, and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PBKDFParametersResponse>? = null

    override fun fromJson(reader: JsonReader): PBKDFParametersResponse {
        var salt: String? = null
        var salt_set = false
        var iterations: Int? = 0
        var iterations_set = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    salt = stringAdapter.fromJson(reader)
                    if (salt == null) {
                        // An explicit JSON null throws instead of using the default; a repeated
                        // key overwrites the earlier value.
                        throw Util.unexpectedNull("salt", "salt", reader)
                    }
                    salt_set = true
                }
                1 -> {
                    iterations = intAdapter.fromJson(reader)
                    if (iterations == null) {
                        throw Util.unexpectedNull("iterations", "iterations", reader)
                    }
                    iterations_set = true
                }
                -1 -> {
                    // Unknown keys and their values are skipped, so extra fields don't fail the
                    // parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (salt_set && iterations_set) {
            return PBKDFParametersResponse(
                salt = salt as String,
                iterations = iterations!!
            )
        } else {
            // A set bit tells the synthetic constructor to use the default for that parameter
            val bitmask = BooleanArray(2).let { flags ->
                if (salt_set) {
                    flags[0] = true
                }
                if (iterations_set) {
                    flags[1] = true
                }

                // Starts at -1, with all bits set, and clears the bit of each field that was read.
                // Example: salt present and iterations missing clears bit 0 to give -2, so only
                // iterations takes its default 0.
                flags.foldIndexed(-1) { index: Int, acc: Int, flag: Boolean ->
                    if (flag) acc and (1 shl index).inv() else acc
                }
            }

            val constructor: Constructor<PBKDFParametersResponse> = constructorRef
            ?: PBKDFParametersResponse::class.java.getDeclaredConstructor(
                String::class.java,
				Int::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }

            // The final null fills the marker slot.
            return constructor.newInstance(
                salt,
				iterations,
                bitmask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PBKDFParametersResponse?) {
        // Callers that need null handling wrap this adapter with nullSafe.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("salt")
        stringAdapter.toJson(writer, value_.salt)
        writer.name("iterations")
		intAdapter.toJson(writer, value_.iterations)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(45) {
            append("GeneratedJsonAdapter(").append("PBKDFParametersResponse").append(')')
        }
    }
}
