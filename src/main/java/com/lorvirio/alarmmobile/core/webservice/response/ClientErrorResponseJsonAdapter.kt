/*
 * Moshi uses this adapter to read a ClientErrorResponse from JSON and write one back, and only the
 * "detail" key is mapped. fromJson records in a bit mask whether "detail" was read. It then calls
 * the primary constructor, or calls the defaults constructor through reflection.
 */
package com.lorvirio.alarmmobile.core.webservice.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ClientErrorResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ClientErrorResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("detail")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "errorMessage")

  /**
   * The reflected constructor is looked up once and cached; volatile makes a cached lookup visible
   * across threads.
   */
  @Volatile
  private var constructorRef: Constructor<ClientErrorResponse>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("ClientErrorResponse").append(')') }

  override fun fromJson(reader: JsonReader): ClientErrorResponse {
    var errorMessage: String? = null
    // Bit 0 is set while errorMessage is missing, so -1 means nothing was read yet.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null under "detail" throws here instead of falling back to the default.
          errorMessage = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("errorMessage",
              "detail", reader)
          // Clearing bit 0 turns -1 into 0xfffffffe, which the check after the loop tests for.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffe.toInt()) {
      // All parameters were specified
      ClientErrorResponse(
        errorMessage!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("DEPRECATION")
      val localConstructor = this.constructorRef ?: ClientErrorResponse::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Passing mask0 tells the defaults constructor which parameters to default; null fills the
      // marker slot.
      localConstructor.newInstance(
          errorMessage,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ClientErrorResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("detail")
    stringAdapter.toJson(writer, value_.errorMessage)
    writer.endObject()
  }
}
