/*
 * Routes a finished geofence request to success or authentication-failure hooks that subclasses
 * implement, based on the response status. HTTP failures and outage reports are dropped without
 * action.
 */
package com.lorvirio.alarmmobile.geoservices.listener

import android.os.Bundle

import com.lorvirio.alarmmobile.core.webservice.request.RequestListener
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse

abstract class BaseGeoFenceRequestListener<T : BaseGeoFenceResponse>
    : RequestListener<T> {

    companion object {
        const val EXTRA_REQUEST_CLASS = "REQUEST_CLASS"
    }

    /**
     * Starts as an empty bundle; as a public var, callers can fill or replace it before the
     * response is handled.
     */
    var extraData = Bundle()

    // A result status of 0 means success; anything else is treated as an authentication failure
    override fun notifyHttpRequestComplete(response: T) {
        if (response.resultStatus == 0) notifySuccess(response) else notifyAuthenticationFailure(response)
    }

    override fun notifyHttpRequestFailed(throwable: Throwable) {}

    override fun notifyOutageReported(outageMessage: String) {}

    protected abstract fun notifySuccess(response: T)

    protected abstract fun notifyAuthenticationFailure(response: T)
}
