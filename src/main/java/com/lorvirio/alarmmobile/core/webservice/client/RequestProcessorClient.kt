package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.util.BuildConfigHelper

/**
 * Interface used as a link between an application and the request processor.
 */
interface RequestProcessorClient {
    val shouldDeferRequest: Boolean

    val requestProcessor: IRequestProcessor
    /**
     * RequestProcessor uses isDebug() from this to decide whether to log a stack trace on logout.
     */
    val buildConfigHelper: BuildConfigHelper
}
