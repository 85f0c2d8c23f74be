/*
 * Moshi adapter for @ForceStringToBoolean values: it writes booleans as the strings "true"/"false"
 * and reads only the exact string "true" as true.
 */
package com.lorvirio.alarmmobile.core.webservice.parser

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

internal class ForceStringToBooleanJsonAdapter {
    @ToJson
    fun toJson(@ForceStringToBoolean value: Boolean) = if (value) "true" else "false"

    @FromJson
    @ForceStringToBoolean
    fun fromJson(reader: JsonReader): Boolean {
        val peek = reader.peek()
        return if (peek == JsonReader.Token.STRING) {
            // The match is case-sensitive, so "True" or "TRUE" read as false.
            reader.nextString().equals("true", ignoreCase = false)
        } else {
            // Non-string tokens, including a JSON boolean true, are skipped and read as false.
            reader.skipValue()
            false
        }
    }
}
