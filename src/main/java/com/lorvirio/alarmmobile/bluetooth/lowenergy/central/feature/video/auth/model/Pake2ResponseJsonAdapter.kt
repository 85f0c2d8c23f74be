/*
 * Reads and writes Pake2Response as a JSON object with keys pB and cB. fromJson reads each known
 * key as it appears and records that it was seen. With both present it uses the plain constructor.
 * Otherwise a bitmask marks the missing ones, and the Kotlin default-argument constructor fills
 * them with empty strings; that constructor is found by reflection and cached in constructorRef.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Pake2ResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Pake2Response>() {

    /**
     * Order matters: selectName returns 0 for pB and 1 for cB.
     */
    private val options = JsonReader.Options.of(
        "pB",
        "cB"
    )

    /**
     * One string adapter is shared by both pB and cB.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "pB"
    )

    @Volatile
    private var constructorRef: Constructor<Pake2Response>? = null

    override fun fromJson(reader: JsonReader): Pake2Response {
        var pb: String? = null
        var pB_set = false
        var cb: String? = null
        var cB_set = false

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    pb = stringAdapter.fromJson(reader)
                    if (pb == null) {
                        // A JSON null throws instead of defaulting; a later duplicate key replaces
                        // an earlier value.
                        throw Util.unexpectedNull("pB", "pB", reader)
                    }
                    pB_set = true
                }
                1 -> {
                    cb = stringAdapter.fromJson(reader)
                    if (cb == null) {
                        throw Util.unexpectedNull("cB", "cB", reader)
                    }
                    cB_set = true
                }
                -1 -> {
                    // Unrecognised keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (pB_set && cB_set) {
            return Pake2Response(
                pB = pb as String,
                cB = cb as String,
            )
        } else {
            // A set bit tells the synthetic constructor to use the default for that parameter
            val bitmask = BooleanArray(2).let { flags ->
                if (pB_set) {
                    flags[0] = true
                }
                if (cB_set) {
                    flags[1] = true
                }

                // Each present field clears its bit in an all-ones mask. Example: pB present and
                // cB missing clears bit 0 to give -2, leaving bit 1 set so cB becomes empty; if
                // neither appears the mask stays -1.
                flags.foldIndexed(-1) { index: Int, acc: Int, flag: Boolean ->
                    if (flag) acc and (1 shl index).inv() else acc
                }
            }

            val constructor: Constructor<Pake2Response> = constructorRef
            ?: Pake2Response::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.java,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }

            // A missing field passes null here, replaced by its default because its bit is set.
            return constructor.newInstance(
                pb,
                cb,
                bitmask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Pake2Response?) {
        // Null input is rejected; wrap with nullSafe to allow it.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("pB")
        stringAdapter.toJson(writer, value_.pB)
        writer.name("cB")
        stringAdapter.toJson(writer, value_.cB)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(35) {
            append("GeneratedJsonAdapter(").append("Pake2Response").append(')')
        }
    }
}
