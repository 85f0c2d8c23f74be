package com.lorvirio.alarmmobile.core.websocket.helpers

import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.core.webservice.parser.JSONParser
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Parses a message string from the server to [WebSocketMessage].
 * Note that non-representative messages will give a
 * default message with json items valued -1 or null.
 *
 * ### Example
 * ```java
 * // Raw message from server
 * {
 *     "PropertyValue": "0",
 *     "Property": "Alarm",
 *     "EventValue": "1",
 *     "EventType": 11,
 *     "NewState": null,
 *     "EventDateUtc": "\/Date(1537902679000)\/",
 *     "DeviceId": 1,
 *     "QstringForExtraData": "QA=="
 * }
 * ```
 * @param msg A json parsable string representing a [WebSocketMessage]
 */
class SocketMessage(msg: Any?) {
    /**
     * Reads lock on this instance; the private setter runs only during init.
     */
    @get:Synchronized
    var msgJson: WebSocketMessage = WebSocketMessage(); private set
    /**
     * Built for every message, even ones that parse; thrown only when fromJson returns null.
     */
    private val socketMessageError = Throwable("Couldn't parse message: $msg")

    init {
        try {
            // A null or non-String msg makes the cast throw, and bad JSON makes fromJson throw.
            msgJson = JSONParser.moshi.adapter(WebSocketMessage::class.java).fromJson(msg as String)
                    ?: throw socketMessageError
        } catch (e: Exception) {
            // Failures are only logged, so msgJson keeps its default with deviceId and eventType
            // at -1.
            BaseLogger.pe("Failed to parse websocket message. ${e.message}")
        }
    }

    /**
     * The generated adapter uses these Kotlin defaults for keys absent from the JSON.
     */
    @JsonClass(generateAdapter = true)
    data class WebSocketMessage(
        /** The device the message is referring to */
        @Json(name = "DeviceId")
        val deviceId: Int = -1,
        /** The type of message received */
        @Json(name = "EventType")
        val eventType: Int = -1,
        @Json(name = "EventValue")
        val eventValue: Any? = null,
        @Json(name = "NewState")
        val newState: Any? = null,
        /** Given with some messages to give more context */
        @Json(name = "Property")
        val property: Any? = null,
        @Json(name = "PropertyValue")
        val propertyValue: Any? = null,
        @Json(name = "QstringForExtraData")
        val qStringForExtraData: String? = null,
        /** e.g. "\/Date(1537902679000)\/" */
        @Json(name = "EventDateUtc")
        val eventDateUtc: String? = null)
}
