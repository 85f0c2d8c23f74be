/*
 * Base for socket message handlers bound to one customer id: subclasses turn a SocketMessage into
 * an ActionResult and handle failures.
 */
package com.lorvirio.alarmmobile.core.websocket.message_handlers

import com.lorvirio.alarmmobile.core.websocket.helpers.ActionResult
import com.lorvirio.alarmmobile.core.websocket.helpers.SocketMessage

abstract class BaseMessageHandler(protected val customerId: Int) {
    abstract fun processMessage(message: SocketMessage): ActionResult<Any, Throwable>
    abstract fun onMessageFailure()
}
