/*
 * Converts WebSocketMessage to and from JSON objects with capitalized keys, using Moshi adapters
 * for Int, Any and String values. Reading walks the object once, routes each known key by its
 * index into a local, and clears one bit of mask0 per key seen. Writing emits all eight keys in a
 * fixed order. With every key present the primary constructor is called directly; otherwise a
 * reflected constructor, cached in constructorRef, takes the mask so defaults fill the absent
 * fields.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

import com.lorvirio.alarmmobile.core.websocket.helpers.SocketMessage.WebSocketMessage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SocketMessage_WebSocketMessageJsonAdapter(
  moshi: Moshi
) : JsonAdapter<WebSocketMessage>() {
  /**
   * Key order defines the indices matched in fromJson, so reordering keys means renumbering the
   * when branches and their mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("DeviceId", "EventType",
      "EventValue", "NewState", "Property", "PropertyValue", "QstringForExtraData",
      "EventDateUtc")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "deviceId")

  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "eventValue")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "qStringForExtraData")

  /**
   * Volatile so a lookup made on one thread is visible to others; a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<WebSocketMessage>? = null

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("SocketMessage.WebSocketMessage").append(')') }

  override fun fromJson(reader: JsonReader): WebSocketMessage {
    // Starting values are placeholders; while a field's bit stays set, the constructor uses its
    // default instead.
    var deviceId: Int? = 0
    var eventType: Int? = 0
    var eventValue: Any? = null
    var newState: Any? = null
    var property: Any? = null
    var propertyValue: Any? = null
    var qStringForExtraData: String? = null
    var eventDateUtc: String? = null
    // Bit i is cleared when key i is read; with only DeviceId and EventType present, -1 becomes
    // -4.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are dropped, name and value alike, so extra fields do not fail parsing.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for an Int field throws instead of falling back to a default.
          deviceId = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("deviceId", "DeviceId", reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          eventType = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("eventType", "EventType", reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          // An explicit null still clears the bit, so it replaces any default value.
          eventValue = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          newState = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          property = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (16.inv())
        }
        5 -> {
          propertyValue = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (32.inv())
        }
        6 -> {
          qStringForExtraData = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (64.inv())
        }
        7 -> {
          eventDateUtc = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (128.inv())
        }
      }
    }
    reader.endObject()
    // 0xffffff00 means all eight low bits are clear, that is, every key appeared.
    if (mask0 == 0xffffff00.toInt()) {
      return WebSocketMessage(
        deviceId = deviceId!!,
        eventType = eventType!!,
        eventValue = eventValue,
        newState = newState,
        property = property,
        propertyValue = propertyValue,
        qStringForExtraData = qStringForExtraData,
        eventDateUtc = eventDateUtc
      )
    }
    // The signature is the eight fields, then the Int mask, then the marker, and the newInstance
    // arguments must follow that order.
    val localConstructor: Constructor<WebSocketMessage> = this.constructorRef ?:
        WebSocketMessage::class.java.getDeclaredConstructor(Integer.TYPE, Integer.TYPE, Object::class.java, Object::class.java, Object::class.java, Object::class.java, String::class.java, String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    return localConstructor.newInstance(
      deviceId,
      eventType,
      eventValue,
      newState,
      property,
      propertyValue,
      qStringForExtraData,
      eventDateUtc,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: WebSocketMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("DeviceId")
    intAdapter.toJson(writer, value_.deviceId)
    writer.name("EventType")
    intAdapter.toJson(writer, value_.eventType)
    writer.name("EventValue")
    // Null values here are written or dropped depending on the writer's serializeNulls setting.
    nullableAnyAdapter.toJson(writer, value_.eventValue)
    writer.name("NewState")
    nullableAnyAdapter.toJson(writer, value_.newState)
    writer.name("Property")
    nullableAnyAdapter.toJson(writer, value_.property)
    writer.name("PropertyValue")
    nullableAnyAdapter.toJson(writer, value_.propertyValue)
    writer.name("QstringForExtraData")
    nullableStringAdapter.toJson(writer, value_.qStringForExtraData)
    writer.name("EventDateUtc")
    nullableStringAdapter.toJson(writer, value_.eventDateUtc)
    writer.endObject()
  }
}
