package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor

/**
 * An [EventConsumer] to process a web service response failure. A response failure may produce
 * an exception that must be handled and may result in another request being queued for retry.
 */
class ResponseFailureConsumer<T>(
    val request: BaseRequest<T>,
    val exception: Throwable,
    private val offSiteRequestProcessor: OffSiteRequestProcessor,
    private val requestProcessor: IRequestProcessor) : EventConsumer {

    override fun isUrgent(): Boolean {
        return request.isPassthrough()
    }

    override fun consume(feedback: Boolean) {
        // The retry goes to the front of the queue, unlike ResponseConsumer, which uses
        // queueRequest.
        if(feedback) {
            // re-queue this request on the HTTP request queue.
            requestProcessor.queueRequestAsFirst(request)
        }else{
            // Handle this exception.
            request.handleRequestException(exception, offSiteRequestProcessor)
        }
    }
}
