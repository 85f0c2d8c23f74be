/*
 * Bridges OkHttp's enqueue callback to a BaseRequest: a network failure and any error while
 * handling a response both go to handleRequestException, and a readable response goes to
 * notifyHttpRequestComplete. The same OffSiteRequestProcessor is passed on each time.
 */
package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Hands an enqueued request's answer back to the request itself, as [BaseRequest.doRequestAndNotifyListener] does for a
 * synchronous one.
 */
class AsyncRequestDelegate<T>(
    private val request: BaseRequest<T>,
    private val offSiteRequestProcessor: OffSiteRequestProcessor
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        request.handleRequestException(e, offSiteRequestProcessor)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // extractAndCloseResponse runs first, as the argument, so the body is read and closed
            // before the request is notified.
            request.notifyHttpRequestComplete(response, request.extractAndCloseResponse(response), offSiteRequestProcessor)
        } catch (t: Throwable) {
            request.handleRequestException(t, offSiteRequestProcessor)
        }
    }
}
