/*
 * Runs a request that is already built, either blocking through execute or queued with a
 * caller-supplied Callback, both through HttpUtils.
 */
package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.util.HttpUtils

import java.io.IOException

import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * Holds an OkHttp request built from a [BaseRequest] so it can be executed synchronously or asynchronously.
 */
class ExecutableHttpRequest(
    private val request: BaseRequest<*>,
    private val httpRequest: Request,
) {

    /**
     * Only the blocking path passes on the owning request's long-timeout preference.
     */
    @Throws(IOException::class)
    fun execute(buildConfigHelper: BuildConfigHelper): Response {
        return HttpUtils.executeHttpRequest(httpRequest, request.useLongHttpTimeout(), buildConfigHelper)
    }

    fun executeAsync(buildConfigHelper: BuildConfigHelper, responseCallback: Callback) {
        HttpUtils.enqueueHttpRequest(httpRequest, buildConfigHelper, responseCallback)
    }

}
