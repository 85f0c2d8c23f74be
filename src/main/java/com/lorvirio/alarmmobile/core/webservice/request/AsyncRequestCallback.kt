package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor

import java.io.IOException
import java.util.concurrent.BlockingQueue

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Results are queued as consumers on responseQueue instead of being handled on the OkHttp callback
 * thread.
 */
class AsyncRequestCallback<T> constructor(
        private val request: BaseRequest<T>,
        private val responseQueue: BlockingQueue<EventConsumer>,
        private val offSiteRequestProcessor: OffSiteRequestProcessor,
        private val requestProcessor: IRequestProcessor
) : Callback {

    /**
     * Triggered when the service request fails
     * @param call : the service call
     * @param e : the error encountered
     */
    override fun onFailure(call: Call, e: IOException) {
        // process error call backs on the response queue
        responseQueue.offer(ResponseFailureConsumer(request, e, offSiteRequestProcessor, requestProcessor))
    }

    /**
     * Triggered when the service request is responded to by the service
     * @param call : the service call
     * @param response : the service response
     */
    override fun onResponse(call: Call, response: Response) {
        // The body is read and parsed here. Any Throwable, including a parse error, becomes a
        // failure consumer, so nothing is thrown back into OkHttp.
        try {
            // extract the json object from the response body
            // and the response model object
            val responseModel = request.extractAndCloseResponse(response)
            // process the success callback on the response queue
			responseQueue.offer(ResponseConsumer(request, response, responseModel, offSiteRequestProcessor, requestProcessor))
        } catch (t: Throwable) {
            // pass throwable to failure observers
			responseQueue.offer(ResponseFailureConsumer(request, t, offSiteRequestProcessor, requestProcessor))
        }

    }
}
