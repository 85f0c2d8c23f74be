/*
 * Runs two background loops on a work-stealing pool: one takes event consumers from a request
 * deque, the other from a response deque, and both hand each consumer to one shared
 * EventSynchronizer. Callers add to the request deque through enqueue, while the HTTP sender is
 * given the response deque when it is built. newInstance creates an instance and starts both
 * loops, and stop ends them by putting a single shared sentinel at the head of each deque.
 * Session-token handling goes through a SessionTokenGuard, and a few calls run work straight on
 * the pool, outside both deques.
 */
package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.util.CoreLogger
import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.util.EventSynchronizer
import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest
import com.lorvirio.alarmmobile.core.webservice.request.RequestEventConsumer
import com.lorvirio.alarmmobile.core.webservice.request.TokenRequest
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque

/**
 * The constructor is private, so instances come from newInstance, which also starts the loops.
 */
class EventProcessor private constructor(val servletUrl: String,
                                         val enableAsyncRequests: Boolean,
                                         val sessionTokenGuard: SessionTokenGuard = SessionTokenGuard(),
                                         private val offSiteRequestProcessor: OffSiteRequestProcessor,
                                         private val requestQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
                                         private val responseQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
                                         private val tfaSynchronizer: EventSynchronizer = EventSynchronizer(),
                                         private val logger: CoreLogger? = null) {

    companion object {
        fun newInstance(endpoint: String,
                        offSiteRequestProcessor: OffSiteRequestProcessor,
                        requestQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
                        responseQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
                        tfaSynchronizer: EventSynchronizer = EventSynchronizer(),
                        enableAsyncRequests: Boolean = false,
                        logger: CoreLogger? = null,
                        sessionTokenGuard: SessionTokenGuard = SessionTokenGuard()
        ): EventProcessor {
            logger?.i("New EventProcessor instance, enableAsyncRequests: $enableAsyncRequests")
            val eventProcessor = EventProcessor(endpoint,
                    enableAsyncRequests,
                    sessionTokenGuard,
                    offSiteRequestProcessor,
                    requestQueue,
                    responseQueue,
                    tfaSynchronizer,
                    logger
            )
            // Loops start before the instance is returned, so consumers already in a passed-in
            // requestQueue or responseQueue are taken at once.
            eventProcessor.start()
            return eventProcessor
        }
    }

    /**
     * The sender gets responseQueue, and anything placed on that deque is taken by the response
     * loop.
     */
    private val requestSender: HttpRequestSender = HttpRequestSender(servletUrl, responseQueue, enableAsyncRequests)
    /**
     * Each running loop holds one pool worker for as long as it runs; long-timeout requests and
     * bypassed consumers share the remaining workers.
     */
    private val executor = Executors.newWorkStealingPool()

    // Sentinel put at the head of both queues to stop their loops.
    private val consumerPoison = ConsumerPoison()

    fun start() {
        startRequestLoop()
        startResponseLoop()
    }

    fun stop() {
        // Once the sentinels are at the head, each loop takes one next, before any consumers still
        // waiting, and those remaining consumers are left unprocessed.
        tfaSynchronizer.ignore()
        requestQueue.offerFirst(consumerPoison)
        responseQueue.offerFirst(consumerPoison)
        try {
            // shutdown does not interrupt running tasks, so each loop ends only when it takes the
            // sentinel; after it, execute calls such as startLongTimeoutRequest are rejected by
            // the pool.
            executor.shutdown()
        } catch (e: Exception) {
            logger?.w(e, "Unable to shutdown executor.")
        }
    }

    private fun startRequestLoop() {
        executor.execute {
            while (true) {
                val consumer: EventConsumer? = try {
                    // take blocks until a consumer is available; an interruption is turned into
                    // null.
                    requestQueue.take()
                } catch (ie: InterruptedException) {
                    logger?.w(ie, "Unable to retrieve request from the queue.")
                    null
                }

                if (consumer == null) {
                    // A new loop task is submitted and this one breaks, so an interruption
                    // replaces the loop instead of ending it.
                    restartRequestLoop()
                    break
                }

                // ConsumerPoison does not override equals, so this matches only this instance, not
                // another ConsumerPoison.
                if (consumer == consumerPoison) {
                    logger?.i("Stopping request loop.")
                    break
                }

                try {
                    // Errors from one consumer are logged and the loop goes on with the next.
                    tfaSynchronizer.feed(consumer)
                } catch (ex: Exception) {
                    logger?.w(ex, "Unable to consume event from request loop.")
                }
            }
        }
    }

    private fun restartRequestLoop() {
        logger?.i("Request processor restarted.")
        startRequestLoop()
    }

    fun startLongTimeoutRequest(request: BaseRequest<*>) {
        // Runs on a pool thread, bypassing the deques and the synchronizer, so a slow request does
        // not hold up the request loop.
        executor.execute {
            logger?.v("Starting long timeout request.")
            request.doRequestAndNotifyListener(servletUrl, offSiteRequestProcessor)
        }
    }

    /**
     * Same shape as the request loop: same sentinel, restart on interruption and logged errors.
     */
    private fun startResponseLoop() {
        executor.execute {
            while (true) {
                val consumer: EventConsumer? = try {
                    responseQueue.take()
                } catch (ie: InterruptedException) {
                    logger?.w(ie, "Unable to retrieve response from the queue.")
                    null
                }

                if (consumer == null) {
                    restartResponseLoop()
                    break
                }

                if (consumer == consumerPoison) {
                    logger?.i("Stopping response loop.")
                    break
                }

                try {
                    tfaSynchronizer.feed(consumer)
                } catch (ex: Exception) {
                    logger?.w(ex, "Unable to consume event from response loop.")
                }
            }
        }
    }

    private fun restartResponseLoop() {
        logger?.i("Response consumer restarted.")
        startResponseLoop()
    }

    fun sendRequest(request: BaseRequest<*>,
                    buildConfigHelper: BuildConfigHelper,
                    requestProcessor: IRequestProcessor) {
        requestSender.sendRequest(request, buildConfigHelper, offSiteRequestProcessor, requestProcessor)
    }

    fun sendRequestByPassingResponseQueue(request: BaseRequest<*>,
                                          buildConfigHelper: BuildConfigHelper,
                                          requestProcessor: IRequestProcessor) {
        requestSender.sendRequestByPassingResponseQueue(request, buildConfigHelper, offSiteRequestProcessor, requestProcessor)
    }

    fun enqueue(requestEventConsumer: EventConsumer, addFirst: Boolean) {
        // With addFirst the consumer goes ahead of those already waiting, so it is taken next.
        if (addFirst) {
            requestQueue.offerFirst(requestEventConsumer)
        } else {
            requestQueue.offer(requestEventConsumer)
        }
    }

    fun closeEventPipe() {
        tfaSynchronizer.close()
    }

    fun feedbackAndOpenEventPipe() {
        tfaSynchronizer.feedback()
    }

    fun setSessionToken(sessionToken: String?) {
        sessionTokenGuard.sessionToken = sessionToken
    }

    fun getSessionToken(): String? = sessionTokenGuard.sessionToken

    private fun ensureSessionToken(): String? = sessionTokenGuard.ensureSessionToken()

    fun setSessionTokenIfTokenRequest(request: BaseRequest<*>) {
        // Only TokenRequest instances get a token, taken from the guard and possibly null; other
        // requests are left unchanged.
        if(request is TokenRequest) {
            val sessionToken = ensureSessionToken()
            request.setSessionToken(sessionToken)
        }
    }

    fun consumeRequestBypassingResponseQueue(requestEventConsumer: RequestEventConsumer) {
        // Consumed with feedback false on a pool thread, passing through neither deque nor the
        // synchronizer.
        executor.execute { requestEventConsumer.consume(false) }
    }

}
