package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest

/**
 * Contract between the app and the request queue. The reset, clear and consume-and-clear calls
 * throw away pending work, and some of them also drop the session token.
 */
interface IRequestProcessor {
    /**
     * Null means there is no session. clearQueueAndSession, consumeRequestsAndClear and reset with
     * clearSessionToken set always leave it null.
     */
    var sessionToken: String?

    /**
     * The connectivity outage status for off-site requests.
     */
    val offSiteOutageStatus: OffSiteOutageStatus

    /**
     * Put the request in this application's pending requests queue. When the app's environment
     * changes, any requests in this queue will be cleared.
     */
    fun queueRequest(request: BaseRequest<*>)

    /**
     * Put the request into the queue "ahead" of pending requests.
     */
    fun queueRequestAsFirst(request: BaseRequest<*>)

    /**
     * Pause pending request queue consumption until restoreQueue is called.
     * @see (EventProcessor#closeEventPipe)
     */
    fun pauseQueue()

    /**
     * Unpause pending request queue consumption after a call to pauseQueue().
     * @see (EventProcessor#feedbackAndOpenEventPipe)
     */
    fun restoreQueue()

    /**
     * Unpause pending request queue consumption after a call to pauseQueue().
     * @see (EventProcessor#feedbackAndOpenEventPipe)
     */
    fun resume()

    /**
     * Run the given requests without going through the response queue, then clear the queues
     * and the session token.
     */
    fun consumeRequestsAndClear(vararg requests: BaseRequest<*>)

    /**
     * Remove all remaining requests from both the pending requests and in flight requests queues
     * AND clear the mSessionToken to log out of the environment.
     */
    fun clearQueueAndSession()

    /**
     * Remove all remaining requests from the pending requests and in flight requests queues and
     * DO NOT clear the session token for the current environment.
     */
    fun clearQueue()

    /**
     * Reset the HTTP state, stop the current EventProcessor and create a new one pointing to
     * [envUrl], clearing the session token if [clearSessionToken] is set.
     */
    fun reset(envUrl: String, enableAsyncRequests: Boolean, clearSessionToken: Boolean = true)
}
