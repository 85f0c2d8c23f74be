/*
 * Success case of ActionResult carrying a value, with Nothing as its second type.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

data class Success<T>(val value: T) : ActionResult<T, Nothing>()
