/*
 * Marker consumer that is only identified and never consumed; calling consume throws
 * NotImplementedError.
 */
package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.util.EventConsumer

class ConsumerPoison(private val urgent: Boolean = true) : EventConsumer {

    override fun isUrgent(): Boolean = urgent

    override fun consume(feedback: Boolean) {
        throw NotImplementedError("consume should never be called on the poison object.")
    }

}
