/*
 * Provides an offline outage status: each read of offSiteOutageStatus resets the shared outage
 * flag to false and returns a new status built from false and blank text.
 */
package com.lorvirio.alarmmobile.android.mobiletech.webservice

import com.lorvirio.alarmmobile.core.webservice.client.OffSiteOutageStatus
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor

class OffSiteRequestProcessorImpl : OffSiteRequestProcessor {
    override val offSiteOutageStatus: OffSiteOutageStatus
        get() = getDefaultOutageStatus()

    private fun getDefaultOutageStatus(): OffSiteOutageStatus {
        OffSiteRequestProcessor.outageFlag.set(false)
        return OffSiteOutageStatus(false, "")
    }
}
