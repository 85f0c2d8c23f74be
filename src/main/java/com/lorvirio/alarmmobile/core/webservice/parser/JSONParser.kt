/*
 * Keeps one shared Moshi instance, set up with GMT date handling and both boolean-coercion
 * adapters, and uses it to turn JSON strings or response streams into typed models and models back
 * into JSON. Extra adapter factories go into the same builder. The instance is built lazily on
 * first access, so addAdapterFactory has effect only when called before any parse or serialize
 * call.
 */
package com.lorvirio.alarmmobile.core.webservice.parser

import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.Charset
import java.util.Date

object JSONParser {
    private val moshiBuilder: Moshi.Builder = Moshi.Builder()
        .add(GMTDateParsingAdapter()) // Handle GMT server dates
        .add(ForceStringToBooleanJsonAdapter()) // Read booleans that the response sends as the strings "true"/"false".
        .add(ForceIntToBooleanJsonAdapter()) // Read booleans that the response sends as the numbers 1/0.

    /**
     * Built once, so builder changes made after first access are not seen.
     */
    val moshi: Moshi by lazy {
        moshiBuilder.build()
    }

    fun addAdapterFactory(adapter: JsonAdapter.Factory) {
        moshiBuilder.add(adapter)
    }

    @Throws(JsonDataException::class, JsonEncodingException::class, IOException::class)
    inline fun <reified T> parseJson(json: String): T = moshi.adapter<T>(T::class.java).fromJson(json) as T

    inline fun <reified T> toJson(model: T, serializeNulls: Boolean = false): String {
        // With serializeNulls, null properties are written as explicit nulls instead of being left
        // out.
        return if (serializeNulls) {
            moshi.adapter<T>(T::class.java).serializeNulls().toJson(model)
        } else {
            moshi.adapter<T>(T::class.java).toJson(model)
        }
    }

    @Throws(IOException::class)
    inline fun <reified T> doExtractJsonResponse(inputStream: InputStream?, isDebug: Boolean = false): T? {
        val isr = InputStreamReader(inputStream, Charset.forName("UTF-8"));
        val rd = BufferedReader(isr);
        val result = StringBuilder()

        // reading stops at the end of the stream
        var line: String?
        try {
            while (rd.readLine().also { line = it } != null) {
                // readLine drops line breaks, which JSON tolerates because they are only
                // whitespace between tokens.
                result.append(line)
            }
        } finally {
            // Closed when a read fails too.
            inputStream?.close()
            isr.close()
            rd.close()
        }
        val response = result.toString()

        if (isDebug) {
            // The raw body is logged only when debugging is asked for.
            BaseLogger.pi(response)
        }

        // An empty body leaves nothing for Moshi to parse.
        return moshi.adapter<T>(T::class.java).fromJson(response)
    }

    /**
     * Parses and formats dates in the GMT representation
     */
    private class GMTDateParsingAdapter : JsonAdapter<Date?>() {
        @Synchronized
        @FromJson
        override fun fromJson(reader: JsonReader): Date? {
            // A JSON null is consumed and returned as a null date. Any other value is read as a
            // string and parsed as a GMT XML date.
            return if (reader.peek() == JsonReader.Token.NULL) {
                reader.nextNull<Date>()
            } else {
                BaseDateUtils.parseGmtXmlDate(reader.nextString())
            }
        }

        @Synchronized
        @ToJson
        override fun toJson(writer: JsonWriter, value: Date?) {
            value?.also {
                // writer.value returns the writer, so a non-null date returns here and only a null
                // date reaches nullValue.
                if (writer.value(BaseDateUtils.getGmtDateFormatted(it)) != null) return
            }
            writer.nullValue()
        }
    }
}
