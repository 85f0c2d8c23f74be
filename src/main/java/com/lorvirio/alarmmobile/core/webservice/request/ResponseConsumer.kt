package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor
import okhttp3.Response

/**
 * An [EventConsumer] to process a web service response. A response may produce an exception that must be
 * handled and may result in another request being queued for retry.
 */
class ResponseConsumer<T>(
    val request: BaseRequest<T>,
    private val okhttpResponse: Response,
    private val extractedResponse: T,
    private val offSiteRequestProcessor: OffSiteRequestProcessor,
    private val requestProcessor: IRequestProcessor) : EventConsumer {

    override fun isUrgent(): Boolean {
        return request.isPassthrough()
    }

    override fun consume(feedback: Boolean) {
        // When feedback is set the response is not delivered; the request is queued again instead.
        if(feedback){
            // Retry by queueing the request again.
            requestProcessor.queueRequest(request)
        }else{
            // Handle this response.
            try {
                // Any Throwable from completion handling goes to handleRequestException, so
                // consume does not throw.
                request.notifyHttpRequestComplete(okhttpResponse, extractedResponse, offSiteRequestProcessor)
            } catch (exception: Throwable) {
                request.handleRequestException(exception, offSiteRequestProcessor)
            }
        }
    }
}
