package com.lorvirio.alarmmobile.core.webservice.client;

import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest;

import java.util.List;

/**
 * Persists the requests that {@link LegacyRequestProcessor} postponed, so they survive a restart.
 */
public interface RequestProcessorAdapter {
    List<BaseRequest<?>> getRequests();

    void clearRequests();

    void saveRequests(List<BaseRequest<?>> requests);
}
