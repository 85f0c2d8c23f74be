package com.lorvirio.alarmmobile.core.webservice.client

import com.lorvirio.alarmmobile.core.util.BaseLogger

/**
 * a simple thread-safe class to guard the session token and a logic around
 */
class SessionTokenGuard {

    @set:Synchronized
    @get:Synchronized
    var sessionToken: String? = null

    /**
     * Never returns null. A missing token is logged once and replaced by the literal "NULL", which
     * later calls return without logging.
     */
    @Synchronized
    fun ensureSessionToken(): String? {
        if (sessionToken == null) {
            BaseLogger.e("mSessionToken is empty")
            sessionToken = "NULL"
        }
        return sessionToken
    }
}
