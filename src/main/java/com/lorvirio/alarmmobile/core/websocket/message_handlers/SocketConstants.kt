/*
 * String key constants for event, state, date, value, property and device fields, declared at
 * package level so every handler here shares them.
 */
package com.lorvirio.alarmmobile.core.websocket.message_handlers

const val EVENT_TYPE = "EventType"

const val NEW_STATE = "NewState"

const val EVENT_DATE_UTC = "EventDateUtc"

const val EVENT_VALUE = "EventValue"

const val PROPERTY = "Property"

const val PROPERTY_VALUE = "PropertyValue"

const val OPEN_CLOSE_STATUS_WORD = "openClosedStatusWord"

const val QSTRING_FOR_EXTRA_DATA = "QstringForExtraData"

const val DEVICE_ID = "DeviceId"
