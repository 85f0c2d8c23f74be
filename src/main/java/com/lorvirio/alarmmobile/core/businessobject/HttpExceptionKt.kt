@file:JvmName("HttpExceptionKt")

package com.lorvirio.alarmmobile.core.businessobject

/**
 * Bounds of the client error status code range, 400 and 415.
 */
const val clientRangeFrom = 400L
const val clientRangeTo = 415L
