/*
 * Callbacks through which a request reports failure, a parsed response, or an outage message.
 */
package com.lorvirio.alarmmobile.core.webservice.request;

public interface RequestListener<T> {
    void notifyHttpRequestFailed(Throwable th);
    void notifyHttpRequestComplete(T response);
    void notifyOutageReported(String message);
}
