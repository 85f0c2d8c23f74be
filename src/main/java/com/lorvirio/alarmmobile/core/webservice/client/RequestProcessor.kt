/*
 * Implements IRequestProcessor by routing every call to the current EventProcessor, which is held
 * in an atomic reference. Requests are wrapped in RequestEventConsumer and enqueued, except
 * uncanceled long-timeout requests, which start directly. Clearing or resetting never empties a
 * queue in place. Instead, resetEventProcessor stops the current processor and publishes a fresh
 * one, handing over either the old SessionTokenGuard or a new one, so whether the token survives
 * depends on that guard.
 */
package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.util.CoreLogger
import com.lorvirio.alarmmobile.core.util.EventConsumer
import com.lorvirio.alarmmobile.core.util.EventSynchronizer
import com.lorvirio.alarmmobile.core.util.HttpUtils
import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest
import com.lorvirio.alarmmobile.core.webservice.request.RequestEventConsumer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference

/**
 * Built only through newInstance. The queues and synchronizer given here reach only the first
 * EventProcessor, because newEventProcessor does not pass them on.
 */
internal class RequestProcessor private constructor(
    servletUrl: String,
    private val requestProcessorClient: RequestProcessorClient,
    private val offSiteRequestProcessor: OffSiteRequestProcessor,
    requestQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
    responseQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
    tfaSynchronizer: EventSynchronizer = EventSynchronizer(),
    enableAsyncRequests: Boolean = false,
    private val logger: CoreLogger?
): IRequestProcessor {

    /**
     * Holds the current EventProcessor, which is replaced on every reset.
     */
    private val eventProcessorReference = AtomicReference(
        EventProcessor.newInstance(
            servletUrl,
            offSiteRequestProcessor,
            requestQueue,
            responseQueue,
            tfaSynchronizer,
            enableAsyncRequests,
            logger
        )
    )

    /**
     * The reference is read anew on each access, so two reads in one method may see different
     * processors if a reset runs in between.
     */
    private val eventProcessor: EventProcessor
        get() = eventProcessorReference.get()

    override var sessionToken: String?
        get() = eventProcessor.getSessionToken()
        set(sessionToken) {
            logger?.v("Setting mSessionToken")
            eventProcessor.setSessionToken(sessionToken)
        }

    override val offSiteOutageStatus: OffSiteOutageStatus
        get() = offSiteRequestProcessor.offSiteOutageStatus

    /**
     * @return a new EventProcessor for [endpoint] that uses the given [sessionTokenGuard].
     */
    private fun newEventProcessor(
        endpoint: String,
        enableAsyncRequests: Boolean,
        sessionTokenGuard: SessionTokenGuard
    ): EventProcessor {
        return EventProcessor.newInstance(
            endpoint,
            offSiteRequestProcessor,
            enableAsyncRequests = enableAsyncRequests,
            logger = logger,
            sessionTokenGuard = sessionTokenGuard
        )
    }

    /**
     * HttpUtils.reset runs first and then the processor is replaced; the interface defaults
     * clearSessionToken to true.
     */
    override fun reset(envUrl: String, enableAsyncRequests: Boolean, clearSessionToken: Boolean) {
        logger?.v("Clearing request queue as a result of changing environment.")
        HttpUtils.reset()
        resetEventProcessor(envUrl, enableAsyncRequests, clearSessionToken)
    }

    override fun queueRequest(request: BaseRequest<*>) {
        queue(request)
    }

    private fun queue(
        request: BaseRequest<*>,
        addFirst: Boolean = false
    ) {
        // Fails fast before anything is queued, so a request without a listener never reaches the
        // EventProcessor.
        if (request.listener == null) {
            throw RuntimeException("RequestListener for ${request.javaClass.canonicalName} is null")
        }

        // A long-timeout request skips the queue only when it is not canceled; a canceled one
        // falls through and is queued like any other request.
        if (request.useLongHttpTimeout() && !request.isCanceled) {
            startLongTimeoutRequest(request)
            return
        }

        // let pins one processor, so the consumer is bound to the same instance it is enqueued on.
        eventProcessor.let { eventProcessor: EventProcessor ->
            eventProcessor.enqueue(
                RequestEventConsumer(
                    request = request,
                    eventProcessor = eventProcessor,
                    requestProcessor = this,
                    offSiteRequestProcessor = offSiteRequestProcessor
                ),
                addFirst
            )
        }
    }

    override fun queueRequestAsFirst(request: BaseRequest<*>) {
        queue(request, addFirst = true)
    }

    /**
     * Pausing and resuming act on whichever processor is current at the moment of the call.
     */
    override fun pauseQueue() {
        eventProcessor.closeEventPipe()
    }

    override fun restoreQueue() {
        resume()
    }

    override fun resume() {
        eventProcessor.feedbackAndOpenEventPipe()
    }

    /**
     * The token is set on the processor, for a token request, before the long request is started.
     */
    private fun startLongTimeoutRequest(request: BaseRequest<*>) {
        eventProcessor.let { eventProcessor: EventProcessor ->
            eventProcessor.setSessionTokenIfTokenRequest(request)
            eventProcessor.startLongTimeoutRequest(request)
        }
    }

    override fun consumeRequestsAndClear(vararg requests: BaseRequest<*>) {
        // Captured once so every request in the loop runs through the same processor, even if the
        // reference is swapped meanwhile.
        val eventProcessor = eventProcessor
        // The requests run one after another on this thread, each with true as the fifth
        // RequestEventConsumer argument. The reset below re-reads the reference to get the URL and
        // async flag.
        requests.forEach { request: BaseRequest<*> ->
            eventProcessor.consumeRequestBypassingResponseQueue(RequestEventConsumer(
                request,
                eventProcessor,
                this,
                offSiteRequestProcessor,
                true
            ))
        }
        // Replace the event processor and clear the session token.
        resetEventProcessor(
            this.eventProcessor.servletUrl,
            this.eventProcessor.enableAsyncRequests,
            true
        )
    }

    override fun clearQueueAndSession() {
        if (requestProcessorClient.buildConfigHelper.isDebug()) {
            // Calling for more visibility as to why we are getting logged out.
            val sb = StringBuilder("Getting logged out: \n")
            // In debug builds only, the whole current stack is logged one frame per line before
            // the logout.
            for (element in Thread.currentThread().stackTrace) {
                sb.append(element.toString()).append("\n")
            }
            logger?.d(sb.toString())
        }
        // Same as clearQueue except that a new guard is used, whose token starts null, so the
        // session is dropped.
        resetEventProcessor(eventProcessor.servletUrl, eventProcessor.enableAsyncRequests, true)
    }

    override fun clearQueue() {
        resetEventProcessor(eventProcessor.servletUrl, eventProcessor.enableAsyncRequests)
    }

    /**
     * Stop the current EventProcessor and replace it with a new one for [servletUrl], keeping
     * its session token unless [clearSessionToken] is set.
     */
    private fun resetEventProcessor(
        servletUrl: String,
        enableAsyncRequests: Boolean,
        clearSessionToken: Boolean = false
    ) {
        logger?.v("Clearing request queue, clear session token: $clearSessionToken")

        // The old processor is stopped before its guard is read and before the replacement is
        // published.
        eventProcessor.let { currentEventProcessor: EventProcessor ->
            currentEventProcessor.stop()

            // true gives a fresh guard whose token starts null. false hands the same guard object
            // to the new processor, so it sees the old token.
            val sessionTokenGuard = if (clearSessionToken) {
                SessionTokenGuard()
            } else {
                currentEventProcessor.sessionTokenGuard
            }

            // Uses a plain set, so when resets run concurrently, the last one to set its processor
            // wins.
            eventProcessorReference.set(
                newEventProcessor(servletUrl, enableAsyncRequests, sessionTokenGuard)
            )
        }
    }

    companion object {
        /**
         * Returns the interface type, so callers reach the processor only through
         * IRequestProcessor.
         */
        fun newInstance(
            servletUrl: String,
            requestProcessorClient: RequestProcessorClient,
            offSiteRequestProcessor: OffSiteRequestProcessor,
            requestQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
            responseQueue: LinkedBlockingDeque<EventConsumer> = LinkedBlockingDeque(),
            tfaSynchronizer: EventSynchronizer = EventSynchronizer(),
            asyncRequestsEnabled: Boolean = false,
            logger: CoreLogger? = null,
        ): IRequestProcessor {
            return RequestProcessor(
                servletUrl,
                requestProcessorClient,
                offSiteRequestProcessor,
                requestQueue,
                responseQueue,
                tfaSynchronizer,
                asyncRequestsEnabled,
                logger
            )
        }
    }
}
