/*
 * Builds a web-service POST from a table of form fields, sends it with OkHttp, and parses the
 * reply into a typed result T, as XML by default or as JSON through Moshi. A call goes through
 * doRequestAndNotifyListener, which blocks, or doAsyncRequestAndNotifyListener, which enqueues.
 * Both first check the shared off-site outage flag, then build the POST from postData;
 * extractAndCloseResponse then checks the status, parses and closes the reply. Results, failures
 * and outages all go to listener, which the success and outage paths dereference with !!. The
 * field table can be saved and rebuilt through serialize and deserialize.
 */
package com.lorvirio.alarmmobile.core.webservice.request

import com.lorvirio.alarmmobile.core.businessobject.HttpErrorMessage
import com.lorvirio.alarmmobile.core.businessobject.HttpException
import com.lorvirio.alarmmobile.core.util.BaseLogger.pe
import com.lorvirio.alarmmobile.core.util.BaseLogger.pi
import com.lorvirio.alarmmobile.core.util.BaseLogger.w
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper
import com.lorvirio.alarmmobile.core.util.HttpUtils.createHttpPost
import com.lorvirio.alarmmobile.core.util.HttpUtils.createHttpPostFile
import com.lorvirio.alarmmobile.core.util.HttpUtils.enqueueHttpRequest
import com.lorvirio.alarmmobile.core.util.HttpUtils.executeHttpRequest
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteOutageStatus
import com.lorvirio.alarmmobile.core.webservice.client.OffSiteRequestProcessor
import com.lorvirio.alarmmobile.core.webservice.parser.JSONParser
import com.lorvirio.alarmmobile.core.webservice.response.ClientErrorResponse
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Hashtable

import kotlin.ReplaceWith

import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

abstract class BaseRequest<T>(val suppressServerErrorMessage: Boolean = false) {

    /**
     * Set only by cancel. Once true, a finished result is not passed to listener, and a failure is
     * reported only for a lost connection, a client error, or when no outage is active.
     */
    var isCanceled: Boolean = false
        private set

    /**
     * Toggled by postpone and unpostpone. The request flow in this class never reads it.
     */
    var isPostponed: Boolean = false
        private set

    @Volatile
    private var hasNoConnection = false

    private var isPassthrough: Boolean = false

    /**
     * Form fields sent as the POST body. Hashtable synchronizes each call on the table itself,
     * which is the same lock createHttpRequest takes.
     */
    private val postData = Hashtable<String, String>()

    var listener: RequestListener<T>? = null

    var hasRetried = false

    protected abstract val buildConfigHelper: BuildConfigHelper

    /**
     * This calls the open useJson() during base construction, so a subclass override runs before
     * the subclass's own properties are set and should return a constant.
     */
    init {
        if (useJson()) {
            setPostData(JSON_FLAG, java.lang.Boolean.TRUE.toString())
        }
    }

    open fun useLongHttpTimeout(): Boolean {
        return false
    }

    open fun isDeferred(): Boolean {
        return false
    }

    open fun isOutdated(): Boolean {
        return false
    }

    open fun canPostpone(): Boolean {
        return false
    }

    open fun isPassthrough(): Boolean {
        return isPassthrough
    }

    fun hasRetried(): Boolean {
        return hasRetried
    }

    fun hasNoConnection(): Boolean {
        return hasNoConnection
    }

    @Deprecated("The `isCanceled` property needs to be synchronized because it's being accessed from different threads (`EnergyUsageImageDownloader` and `RequestProcessor`). It looks like we can get rid of it as it's only used by EnergyUsageImageDownloader.", ReplaceWith(""))
    fun cancel() {
        isCanceled = true
    }

    open fun restore() {}

    open fun defer() {
        // do nothing if not implemented
    }

    fun postpone() {
        if (buildConfigHelper.isDebug) {
            pi("Request=$this")
        }

        isPostponed = true
    }

    fun unpostpone() {
        if (buildConfigHelper.isDebug) {
            pi("Request=$this")
        }

        isPostponed = false
    }

    /**
     * Returns the helper together with whether an outage is active. An active outage has already
     * been reported to listener here, so callers only need to stop when the flag is true.
     */
    fun getConfigHelperAndCheckForOutageBeforeRequest(
        offSiteRequestProcessor: OffSiteRequestProcessor,
    ): Pair<BuildConfigHelper, Boolean> {
        if (buildConfigHelper.isDebug) {
            pi("Request=$this")
        }

        if (checkForOutageBeforeRequest(offSiteRequestProcessor)) {
            return Pair(buildConfigHelper, true)
        }

        return Pair(buildConfigHelper, false)
    }

    internal fun notifyHttpRequestComplete(
        response: Response,
        extractedResponse: T?,
        offSiteRequestProcessor: OffSiteRequestProcessor,
    ) {
        // A response arrived, so any earlier no-connection state no longer applies.
        hasNoConnection = false

        // A 5xx status (for example 503 / 100 == 5), or a parsed result that the subclass flags
        // through shouldCheckOffSite, triggers an outage check. If an outage is active, the
        // listener gets notifyOutageReported instead of the result.
        if ((response.code / 100 == 5) || (extractedResponse != null && shouldCheckOffSite(extractedResponse))) {
            if (checkForOutage(offSiteRequestProcessor.offSiteOutageStatus)) {
                return
            }
        }

        if (!isCanceled) {
            listener!!.notifyHttpRequestComplete(extractedResponse)
        }
    }

    open fun useJson(): Boolean {
        return false
    }
    /**
     * Lets a subclass demand an off-site outage check even for a reply that parsed successfully.
     */
    protected abstract fun shouldCheckOffSite(response: T): Boolean

    /**
     * Hook called after IO, JSON, OutOfMemoryError and generic exceptions. It is not called for
     * client errors, XML, encoding or illegal-state failures.
     */
    protected open fun onFailure() {
        // do nothing if not implemented
    }

    /**
     * Performs the web request synchronously and notifies the listener of the result.
     */
    fun doRequestAndNotifyListener(url: String?, offSiteRequestProcessor: OffSiteRequestProcessor) {
        try {
            // The outage check sits inside the try, so its exceptions also reach
            // handleRequestException.
            val (buildConfigHelper, isOutage) = getConfigHelperAndCheckForOutageBeforeRequest(offSiteRequestProcessor)
            if (isOutage) return

            val httpRequest = createHttpRequest(url)
            // A null response becomes a NullPointerException, which the generic Exception branch
            // handles.
            val response = executeHttpRequest(
                httpRequest,
                useLongHttpTimeout(),
                buildConfigHelper,
            )!!
            notifyHttpRequestComplete(
                response,
                extractAndCloseResponse(response),
                offSiteRequestProcessor,
            )
        } catch (e: Throwable) {
            // Catching Throwable rather than Exception lets OutOfMemoryError reach its branch in
            // the handler.
            handleRequestException(e, offSiteRequestProcessor)
        }
    }

    @Throws(HttpException.ClientException::class)
    private fun checkRequestWasSuccessful(response: Response) {
        val httpCode = response.code

        // Only codes 400 to 415 count as client errors and always end in ClientException. For
        // example, 404 throws, while 416 or 500 go on to normal parsing.
        if (httpCode in 400..415) {
            var status = "" // Default blank string for status

            try {
                val inputStream = response.body?.byteStream()
                val isr = InputStreamReader(inputStream, Charset.forName("UTF-8"))
                val reader = BufferedReader(isr)
                val sb = StringBuilder()
                var line = reader.readLine()
                // Reading stops at the first empty line or at end of stream, and lines are joined
                // without separators.
                while (line != null && !line.isEmpty()) {
                    sb.append(line)
                    line = reader.readLine()
                }
                inputStream?.close()
                isr.close()
                reader.close()
                val errorBody = sb.toString()
                if (buildConfigHelper.isDebug) {
                    pi(errorBody)
                }

                // The body's errorMessage becomes the status. Any read or parse failure leaves
                // status as an empty string, and the exception is still thrown.
                val errorResponse = JSONParser.moshi.adapter(ClientErrorResponse::class.java).fromJson(errorBody)

                // Make sure to close the response
                response.close()

                errorResponse?.errorMessage?.let {
                    status = it
                }
            } catch (e: Exception) {
                // If unable to parse the response body, status will remain an empty string
            }

            // Throw ClientException with the parsed or default status
            throw HttpException.ClientException(
                response.code,
                HttpErrorMessage("Client Error (Response Code " + response.code + ")", status),
            )
        }
    }

    internal fun handleRequestException(e: Throwable, offSiteRequestProcessor: OffSiteRequestProcessor) {
        hasNoConnection = false

        // Branch order matters: UnsupportedEncodingException and Moshi's JsonEncodingException are
        // IOException subclasses, so they must come before the IOException case. An Error other
        // than OutOfMemoryError matches no branch and is neither reported nor logged.
        when (e) {
            is UnsupportedEncodingException -> {
                onRequestFailed(offSiteRequestProcessor, e, "UnsupportedEncodingException while performing a web request: ")
            }

            is JsonEncodingException -> {
                onRequestFailed(offSiteRequestProcessor, e, "JsonEncodingException while performing a web request: ")
                onFailure()
            }

            is IOException -> {
                // For example, a message containing "timed out" sets hasNoConnection. That makes
                // onRequestFailed report the failure even while an outage is active.
                hasNoConnection = e.message?.let {
                    it.contains("resolve host") || it.contains("timed out")
                } ?: false
                onRequestFailed(offSiteRequestProcessor, e, "IOException while performing a web request: ")
                onFailure()
            }

            is IllegalStateException -> {
                onRequestFailed(offSiteRequestProcessor, e, "IllegalStateException while performing a web request: ")
            }

            is XmlPullParserException -> {
                onRequestFailed(offSiteRequestProcessor, e, "XmlPullParserException while performing a web request: ")
            }

            is OutOfMemoryError -> {
                onRequestFailed(offSiteRequestProcessor, e, "OutOfMemoryError while performing a web request: ")
                onFailure()
            }

            is JsonDataException -> {
                onRequestFailed(offSiteRequestProcessor, e, "JsonDataException while performing a web request: ")
                onFailure()
            }

            is HttpException.ClientException -> {
                onRequestFailed(offSiteRequestProcessor, e, "WebServiceError while performing a web request: ")
            }

            is Exception -> {
                onRequestFailed(offSiteRequestProcessor, e, "Exception while performing a web request: ")
                onFailure()
            }
        }
    }

    /**
     * Unlike the blocking path, the outage check runs outside the try. Only failures in building
     * or enqueueing the request are caught here; the reply is handled by AsyncRequestDelegate.
     */
    fun doAsyncRequestAndNotifyListener(url: String?, offSiteRequestProcessor: OffSiteRequestProcessor) {
        val (buildConfigHelper, isOutage) = getConfigHelperAndCheckForOutageBeforeRequest(offSiteRequestProcessor)
        if (isOutage) return

        val requestDelegate = AsyncRequestDelegate(this, offSiteRequestProcessor)

        try {
            val request = createHttpRequest(url)
            enqueueHttpRequest(request, buildConfigHelper, requestDelegate)
        } catch (e: Exception) {
            onRequestFailed(offSiteRequestProcessor, e, "Exception while enqueuing async request: ")
            onFailure()
        }
    }

    private fun onRequestFailed(offSiteRequestProcessor: OffSiteRequestProcessor, throwable: Throwable, exceptionContextMessage: String) {
        // In addition to the usual reasons we always want to report client exceptions
        if (hasNoConnection || throwable is HttpException.ClientException || !checkForOutage(offSiteRequestProcessor.offSiteOutageStatus) && !isCanceled) {
            listener?.notifyHttpRequestFailed(throwable)
        }

        w(exceptionContextMessage + throwable.message)
    }

    private fun checkForOutageBeforeRequest(offSiteRequestProcessor: OffSiteRequestProcessor): Boolean {
        // The flag is process-wide on OffSiteRequestProcessor. While it is false, no status lookup
        // or listener call happens.
        return if (OffSiteRequestProcessor.outageFlag.get()) {
            checkForOutage(offSiteRequestProcessor.offSiteOutageStatus)
        } else {
            false
        }
    }

    /**
     * Returns whether an outage is active and, as a side effect, passes its message to the
     * listener.
     */
    private fun checkForOutage(offSiteOutageStatus: OffSiteOutageStatus): Boolean {
        if (offSiteOutageStatus.isOutage) {
            listener!!.notifyOutageReported(offSiteOutageStatus.outageMessage)
        }
        return offSiteOutageStatus.isOutage
    }

    @Throws(HttpException.ClientException::class, Exception::class)
    internal fun extractAndCloseResponse(response: Response): T {
        // use closes the response after the status check and extraction, including when either one
        // throws.
        return response.use {
            checkRequestWasSuccessful(it)
            doExtractResponse(it)
        }
    }

    protected open fun shouldLogResponse(): Boolean {
        return true
    }

    @Throws(Exception::class)
    protected open fun doExtractResponse(response: Response): T {
        return doExtractResponse(response.body?.byteStream())
    }

    /**
     * Extraction happens eagerly, so a client error or parse failure throws from here before any
     * ResponseConsumer exists.
     */
    @Throws(Exception::class, HttpException.ClientException::class)
    fun toExtractedResponseHandler(
        response: Response,
        offSiteRequestProcessor: OffSiteRequestProcessor,
        requestProcessor: IRequestProcessor,
    ): ResponseConsumer<T> {
        return ResponseConsumer(
            this,
            response,
            extractAndCloseResponse(response),
            offSiteRequestProcessor,
            requestProcessor,
        )
    }

    @Throws(Exception::class)
    protected open fun doExtractResponse(inputStream: InputStream?): T {
        return XmlExtractor(this).doExtractResponse(inputStream)
    }

    @Deprecated(message = "Do not call this method. It will be removed in the future", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith(expression = """doExtractResponse"""))
    @Throws(Exception::class)
    fun doExtractResponseDeprecated(inputStream: InputStream?): T {
        return XmlExtractor(this).doExtractResponse(inputStream)
    }

    @Throws(IOException::class, XmlPullParserException::class)
    protected open fun doParseXml(parser: XmlPullParser): T {
        throw RuntimeException("You must either provide an implementation of this method convert this request to use JSON")
    }

    @Throws(IOException::class)
    protected inline fun <reified R> doExtractJsonResponse(response: Response): R? {
        return doExtractJsonResponse<R>(response.body?.byteStream()).also {
            response.close()
        }
    }

    @Throws(IOException::class)
    protected inline fun <reified R> doExtractJsonResponse(inputStream: InputStream?): R? {
        val isr = InputStreamReader(inputStream, Charset.forName("UTF-8"))
        val reader = BufferedReader(isr)
        val sb = StringBuilder()
        var line = reader.readLine()
        while (line != null && !line.isEmpty()) {
            sb.append(line)
            line = reader.readLine()
        }
        inputStream?.close()
        isr.close()
        reader.close()
        val json = sb.toString()
        if (buildConfigHelper.isDebug) {
            pi(json)
        }

        return JSONParser.moshi.adapter(R::class.java).fromJson(json)
    }

    protected fun setPostData(key: String, value: String) {
        postData[key] = value
    }

    fun getPostData(key: String?): String? {
        return postData[key]
    }

    protected fun removePostData(key: String) {
        postData.remove(key)
    }

    protected open fun createHttpRequest(url: String?): Request {
        // Holding the table's own lock keeps setPostData and removePostData out while the POST
        // body is built.
        synchronized(postData) { return createHttpPost(url, postData) }
    }

    protected open fun createHttpRequestWithFile(url: String?, file: File): Request {
        return createHttpPostFile(url, postData, file)
    }

    /**
     * Produces a "Class" entry with the runtime class name plus every post field; deserialize
     * reverses this. JSONException is logged and yields null.
     */
    fun serialize(): JSONObject? {
        try {
            val json = JSONObject()

            json.put("Class", this::class.java.getName())
            for ((key, value) in postData.entries) {
                json.put(key, value)
            }

            return json
        } catch (e: JSONException) {
            pe(e.message)
        }

        return null
    }

    /**
     * Joins key=value pairs with & in Hashtable enumeration order and masks the "Password" value,
     * for example User=a&Password=*******. postpone and the other debug logs print this.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        val keys = postData.keys()

        var isFirst = true
        while (keys.hasMoreElements()) {
            val key: String = keys.nextElement()

            if (isFirst) {
                isFirst = false
            } else {
                sb.append("&")
            }

            sb.append(key)
            sb.append("=")

            when (key) {
                "Password" -> sb.append("*******")

                else -> sb.append(postData[key])
            }
        }

        return sb.toString()
    }

    /**
     * Builds the OkHttp request immediately from the current post fields and pairs it with this
     * request.
     */
    fun toExecutableRequest(url: String): ExecutableHttpRequest {
        return ExecutableHttpRequest(this, createHttpRequest(url))
    }

    companion object {
        private const val JSON_FLAG = "Json"

        @JvmStatic
        fun deserialize(jsonObject: JSONObject): BaseRequest<*>? {
            try {
                val className = jsonObject.getString("Class")
                val request = Class.forName(className).newInstance() as BaseRequest<*>
                val keys = jsonObject.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    if ("Class" != key) {
                        val value = jsonObject.getString(key)
                        request.setPostData(key, value)
                    }
                }

                return request
            } catch (e: IllegalAccessException) {
                pe(e.message)
            } catch (e: InstantiationException) {
                pe(e.message)
            } catch (e: ClassNotFoundException) {
                pe(e.message)
            } catch (e: JSONException) {
                pe(e.message)
            }

            return null
        }
    }
}
