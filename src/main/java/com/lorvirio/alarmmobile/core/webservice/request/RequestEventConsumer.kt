package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.webservice.client.EventProcessor
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor

/**
 * An [EventConsumer] to process a web service request.
 */
class RequestEventConsumer(
    private val request: BaseRequest<*>,
    private val eventProcessor: EventProcessor,
    private val requestProcessor: IRequestProcessor,
    private val offSiteRequestProcessor: OffSiteRequestProcessor,
    private val bypassResponseQueue : Boolean = false) : EventConsumer
{
    // Passthrough requests report as urgent.
    override fun isUrgent(): Boolean {
        return request.isPassthrough()
    }

    // The feedback flag is ignored; the request is always processed the same way.
    override fun consume(feedback: Boolean) {
        processRequest(request)
    }

    /** Performs a web service request. */
    private fun processRequest(request: BaseRequest<*>) {
        // Completing token request, ensure the eventProcessor is aware
        eventProcessor.setSessionTokenIfTokenRequest(request)

        // The token step above runs even for a canceled request. A canceled request is then
        // dropped without being sent.
        if (!request.isCanceled) {
            // Performing a normal API request. Determine build configuration/environment to use for this request.
            val (buildConfigHelper, isLimitedTime) = request.getConfigHelperAndCheckForOutageBeforeRequest(offSiteRequestProcessor)

            // Continue with request only if the offsite processor did not block it due to an outage.
            if (!isLimitedTime) {
                // Only the delivery path differs; the build config and outage check apply to both.
                if(bypassResponseQueue){
                    eventProcessor.sendRequestByPassingResponseQueue(request, buildConfigHelper, requestProcessor)
                }else {
                    eventProcessor.sendRequest(request, buildConfigHelper, requestProcessor)
                }
            }
        }
    }

}
