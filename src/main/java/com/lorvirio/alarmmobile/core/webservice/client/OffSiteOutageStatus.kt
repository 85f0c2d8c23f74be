package com.lorvirio.alarmmobile.core.webservice.client

/**
 * Whether there is an off-site outage, together with its message.
 */
data class OffSiteOutageStatus(
    val isOutage: Boolean,
    val outageMessage: String
)
