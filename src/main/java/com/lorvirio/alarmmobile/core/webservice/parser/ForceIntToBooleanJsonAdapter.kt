/*
 * Moshi adapter for @ForceIntToBoolean values: it reads the number 1 as true and any other value
 * as false, and writes true/false as 1/0.
 */
package com.lorvirio.alarmmobile.core.webservice.parser

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

internal class ForceIntToBooleanJsonAdapter {
    @FromJson
    @ForceIntToBoolean
    fun fromJson(reader: JsonReader): Boolean {
        val peek = reader.peek()
        return if (peek == JsonReader.Token.NUMBER) {
            // Only exactly 1 gives true, so 0, 2 and -1 all read as false.
            reader.nextInt() == 1
        } else {
            // Skipping the non-number keeps the reader aligned on the next value.
            reader.skipValue()
            false
        }
    }

    @ToJson
    fun toJson(@ForceIntToBoolean value: Boolean) = if (value) 1 else 0
}
