/*
 * Sealed result base, covariant in both its success and failure types.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

sealed class ActionResult<out Success, out Failure>
