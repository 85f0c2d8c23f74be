package com.lorvirio.alarmmobile.core.webservice.client

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Provides the application's off-site outage status.
 */
interface OffSiteRequestProcessor {
    /**
     * The connectivity outage status for off-site requests.
     */
    val offSiteOutageStatus: OffSiteOutageStatus

    /**
     * One flag shared by the whole process. An AtomicBoolean starts out false.
     */
    companion object {
        @JvmStatic
        val outageFlag = AtomicBoolean()
    }
}
