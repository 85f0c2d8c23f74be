/*
 * Sends a BaseRequest to the servlet URL and turns the outcome into an EventConsumer. That
 * consumer is either offered to the shared response queue or consumed on the spot. One of two
 * RequestSender strategies is fixed at construction: the synchronous one executes on the caller's
 * thread, and the asynchronous one hands an AsyncRequestCallback to executeAsync. Every path turns
 * a thrown Throwable into a ResponseFailureConsumer, so a failed send still yields a consumer
 * instead of an exception reaching the caller.
 */
package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.webservice.request.AsyncRequestCallback
import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest
import com.lorvirio.alarmmobile.core.webservice.request.ResponseFailureConsumer
import java.util.concurrent.BlockingQueue

/**
 * Sends HTTP requests either synchronously, or asynchronously with an OkHttp callback,
 * and puts the resulting consumers on the response queue.
 */
internal class HttpRequestSender(
    private val servletUrl: String,
    responseQueue: BlockingQueue<EventConsumer>,
    asyncRequestsEnabled: Boolean = false
) {

    /**
     * The strategy is chosen once here, so switching the async mode means building a new
     * HttpRequestSender.
     */
    private val requestSender = if (asyncRequestsEnabled) {
        AsyncRequestSender(servletUrl, responseQueue)
    } else {
        SyncRequestSender(servletUrl, responseQueue)
    }

    fun sendRequest(
        request: BaseRequest<*>,
        buildConfigHelper: BuildConfigHelper,
        offSiteRequestProcessor: OffSiteRequestProcessor,
        requestProcessor: IRequestProcessor,
    ) {
        requestSender.sendRequest(
            request,
            buildConfigHelper,
            offSiteRequestProcessor,
            requestProcessor
        )
    }

    /**
     * Runs synchronously on the calling thread and consumes the result directly, so the response
     * queue is never touched on this path.
     */
    fun sendRequestByPassingResponseQueue(
        request: BaseRequest<*>,
        buildConfigHelper: BuildConfigHelper,
        offSiteRequestProcessor: OffSiteRequestProcessor,
        requestProcessor: IRequestProcessor
    ) {
        // The try is an expression: success yields the extracted handler, and any Throwable from
        // building, executing or extracting yields a failure consumer instead.
        val consumer: EventConsumer = try {
            val homerResponse = request.toExecutableRequest(servletUrl).execute(buildConfigHelper)
            request.toExtractedResponseHandler(
                homerResponse,
                offSiteRequestProcessor,
                requestProcessor
            )
        } catch (e: Throwable) {
            ResponseFailureConsumer(
                request,
                e,
                offSiteRequestProcessor,
                requestProcessor
            )
        }

        // consume is called here with false, while the other paths leave consumption to whoever
        // takes from the response queue.
        consumer.consume(false)
    }

    interface RequestSender {
        fun sendRequest(
            request: BaseRequest<*>,
            buildConfigHelper: BuildConfigHelper,
            offSiteRequestProcessor: OffSiteRequestProcessor,
            requestProcessor: IRequestProcessor,
        )
    }

    class AsyncRequestSender(
        private val servletUrl: String,
        private val responseQueue: BlockingQueue<EventConsumer>
    ): RequestSender {

        override fun sendRequest(
            request: BaseRequest<*>,
            buildConfigHelper: BuildConfigHelper,
            offSiteRequestProcessor: OffSiteRequestProcessor,
            requestProcessor: IRequestProcessor,
        ) {
            // The callback is built with the response queue and both processors. This method
            // enqueues something itself only when starting the call throws.
            val callback = AsyncRequestCallback(
                request,
                responseQueue,
                offSiteRequestProcessor,
                requestProcessor
            )
            try {
                request.toExecutableRequest(servletUrl).executeAsync(buildConfigHelper, callback)
            } catch (e: Throwable) {
                // This catch sees only exceptions thrown while building or starting the call, not
                // outcomes delivered later to the callback.
                responseQueue.offer(
                    ResponseFailureConsumer(
                        request,
                        e,
                        offSiteRequestProcessor,
                        requestProcessor
                    )
                )
            }
        }
    }

    /**
     * Blocks the calling thread for the whole HTTP round trip before anything reaches the response
     * queue.
     */
    class SyncRequestSender(
        private val servletUrl: String,
        private val responseQueue: BlockingQueue<EventConsumer>
    ): RequestSender {
        override fun sendRequest(
            request: BaseRequest<*>,
            buildConfigHelper: BuildConfigHelper,
            offSiteRequestProcessor: OffSiteRequestProcessor,
            requestProcessor: IRequestProcessor,
        ) {
            // Execute, extraction and offer share one try, so an error while converting the
            // response into a handler is also reported as a ResponseFailureConsumer.
            try {
                val homerResponse = request.toExecutableRequest(servletUrl)
                    .execute(buildConfigHelper)
                val consumer = request.toExtractedResponseHandler(
                    homerResponse,
                    offSiteRequestProcessor,
                    requestProcessor
                )
                responseQueue.offer(consumer)
            } catch (e: Throwable) {
                responseQueue.offer(
                    ResponseFailureConsumer(
                        request,
                        e,
                        offSiteRequestProcessor,
                        requestProcessor
                    )
                )
            }
        }
    }
}
