/*
 * Converts MobileParams to and from JSON with Moshi, sharing one String, one Int and one Boolean
 * adapter across the five properties. fromJson records in a bit mask which keys appeared. When all
 * five are present it calls the constructor directly; otherwise it fills the gaps with the class
 * defaults. toJson writes every property in a fixed order, so defaults are written out too.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.characteristic.model

import com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video.versioning.util.BleCameraVersioningUtils
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MobileParamsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MobileParams>() {
  /**
   * selectName returns the position in this list, so the indices in the when below must follow
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("initiatorRandom",
      "initiatorSessionId", "passcodeId", "hasPBKDFParameters", "moduleVersion")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "initiatorRandom")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "initiatorSessionId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "hasPBKDFParameters")

  /**
   * Capacity 34 is the exact length of the text built here.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("MobileParams").append(')') }

  override fun fromJson(reader: JsonReader): MobileParams {
    var initiatorRandom: String? = null
    // These primitive locals start at the class defaults 0, 0 and false, so an absent key needs no
    // separate fallback for them.
    var initiatorSessionId: Int = 0
    var passcodeId: Int = 0
    var hasPBKDFParameters: Boolean = false
    var moduleVersion: String? = null
    // Each bit still set marks a property that was absent and takes its default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A known key with a JSON null throws the exception from Util.unexpectedNull; unknown keys
      // are skipped along with their values.
      when (reader.selectName(options)) {
          0 -> {
            initiatorRandom = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("initiatorRandom", "initiatorRandom", reader)
            mask = mask and 0xfffffffe.toInt() // 11110
        }
          1 -> {
            initiatorSessionId = intAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("initiatorSessionId", "initiatorSessionId", reader)
            mask = mask and 0xfffffffd.toInt() // 11101
        }
          2 -> {
            passcodeId = intAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("passcodeId", "passcodeId", reader)
            mask = mask and 0xfffffffb.toInt() // 11011
        }
          3 -> {
            hasPBKDFParameters = booleanAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("hasPBKDFParameters", "hasPBKDFParameters", reader)
            mask = mask and 0xfffffff7.toInt() // 10111
        }
          4 -> {
            moduleVersion = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("moduleVersion", "moduleVersion", reader)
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
    // -32 is 0xFFFFFFE0, the mask once bits 0 to 4 are all cleared. Every key was seen, so both
    // strings are non-null.
    if (mask == -32) {
      return MobileParams(
          initiatorRandom!!,
          initiatorSessionId,
          passcodeId,
          hasPBKDFParameters,
          moduleVersion!!
      )
    }
    // Only the two strings can still be null here. For example, {"passcodeId":7} gives an empty
    // initiatorRandom, both remaining numbers and the flag at their defaults, and moduleVersion
    // read straight from BleCameraVersioningUtils.MODULE_VERSION.
    return MobileParams(
        initiatorRandom = initiatorRandom ?: MobileParams().initiatorRandom,
        initiatorSessionId = initiatorSessionId,
        passcodeId = passcodeId,
        hasPBKDFParameters = hasPBKDFParameters,
        moduleVersion = moduleVersion ?: BleCameraVersioningUtils.MODULE_VERSION,
    )
  }

  /**
   * A null value_ throws instead of emitting JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: MobileParams?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("initiatorRandom")
    stringAdapter.toJson(writer, value_.initiatorRandom)
    writer.name("initiatorSessionId")
    intAdapter.toJson(writer, value_.initiatorSessionId)
    writer.name("passcodeId")
    intAdapter.toJson(writer, value_.passcodeId)
    writer.name("hasPBKDFParameters")
    booleanAdapter.toJson(writer, value_.hasPBKDFParameters)
    writer.name("moduleVersion")
    stringAdapter.toJson(writer, value_.moduleVersion)
    writer.endObject()
  }
}
