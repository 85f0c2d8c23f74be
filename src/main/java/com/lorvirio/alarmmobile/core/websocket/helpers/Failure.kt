/*
 * ActionResult variant holding a reason; Nothing as its success type lets it fit any result.
 */
package com.lorvirio.alarmmobile.core.websocket.helpers

data class Failure<out Failure>(
    val reason: Failure
) : ActionResult<Nothing, Failure>()
