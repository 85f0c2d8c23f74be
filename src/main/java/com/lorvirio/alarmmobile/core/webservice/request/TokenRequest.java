package com.lorvirio.alarmmobile.core.webservice.request;

/**
 * A request that carries the session token; the request processors hand it the current one before sending.
 */
public interface TokenRequest {
    void setSessionToken(String sessionToken);
}
