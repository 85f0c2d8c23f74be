/*
 * Converts FirmwareParams to and from JSON with Moshi, handing each value to one of three adapters
 * fetched once at construction. fromJson stores values in locals and clears one mask bit per
 * property found. It then builds the object directly when all five appeared, or falls back to
 * FirmwareParams defaults for the missing ones. toJson always writes all five names in a fixed
 * order.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.auth.model.PBKDFParametersResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FirmwareParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FirmwareParams>() {
  /**
   * Order matters: selectName returns the index into this list, which the when branches below
   * match as 0 to 4, or -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("initiatorRandom",
      "responderRandom", "responderSessionId", "pbkdfParameters", "gattVersion")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "initiatorRandom")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "responderSessionId")

  private val pBKDFParametersResponseAdapter: JsonAdapter<PBKDFParametersResponse> =
      moshi.adapter(PBKDFParametersResponse::class.java, emptySet(), "pbkdfParameters")

  /**
   * Capacity 36 is the exact length of the text built here.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("FirmwareParams").append(')') }

  override fun fromJson(reader: JsonReader): FirmwareParams {
    var initiatorRandom: String? = null
    var responderRandom: String? = null
    // Starts at 0, the class default, so no fallback is needed when the key is absent.
    var responderSessionId: Int = 0
    var pbkdfParameters: PBKDFParametersResponse? = null
    var gattVersion: String? = null
    // Each bit still set marks a property that was absent and takes its default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A JSON null for any known property throws the exception from Util.unexpectedNull instead
      // of taking the default.
      when (reader.selectName(options)) {
          0 -> {
            initiatorRandom = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("initiatorRandom", "initiatorRandom", reader)
            mask = mask and 0xfffffffe.toInt() // 11110
        }
          1 -> {
            responderRandom = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("responderRandom", "responderRandom", reader)
            mask = mask and 0xfffffffd.toInt() // 11101
        }
          2 -> {
            responderSessionId = intAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("responderSessionId", "responderSessionId", reader)
            mask = mask and 0xfffffffb.toInt() // 11011
        }
          3 -> {
            pbkdfParameters = pBKDFParametersResponseAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("pbkdfParameters", "pbkdfParameters", reader)
            mask = mask and 0xfffffff7.toInt() // 10111
        }
          4 -> {
            gattVersion = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("gattVersion", "gattVersion", reader)
            mask = mask and 0xffffffef.toInt() // 01111
        }
          -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All five bits cleared leaves -1 with its low five bits zero, 0xFFFFFFE0, which is -32. Every
    // nullable local is then set, so the !! calls cannot fail.
    if (mask == -32) {
      return FirmwareParams(
          initiatorRandom!!,
          responderRandom!!,
          responderSessionId,
          pbkdfParameters!!,
          gattVersion!!
      )
    }
    // Some key was missing, so each absent value is read from a newly built FirmwareParams. For
    // example, JSON with only gattVersion yields empty random strings, session id 0 and a default
    // PBKDFParametersResponse.
    return FirmwareParams(
        initiatorRandom = initiatorRandom ?: FirmwareParams().initiatorRandom,
        responderRandom = responderRandom ?: FirmwareParams().responderRandom,
        responderSessionId = responderSessionId,
        pbkdfParameters = pbkdfParameters ?: FirmwareParams().pbkdfParameters,
        gattVersion = gattVersion ?: FirmwareParams().gattVersion,
    )
  }

  /**
   * A null value_ is rejected up front rather than written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: FirmwareParams?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("initiatorRandom")
    stringAdapter.toJson(writer, value_.initiatorRandom)
    writer.name("responderRandom")
    stringAdapter.toJson(writer, value_.responderRandom)
    writer.name("responderSessionId")
    intAdapter.toJson(writer, value_.responderSessionId)
    writer.name("pbkdfParameters")
    pBKDFParametersResponseAdapter.toJson(writer, value_.pbkdfParameters)
    writer.name("gattVersion")
    stringAdapter.toJson(writer, value_.gattVersion)
    writer.endObject()
  }
}
