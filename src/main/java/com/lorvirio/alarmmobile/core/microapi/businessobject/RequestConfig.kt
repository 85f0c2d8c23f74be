package com.lorvirio.alarmmobile.core.microapi.businessobject

import com.lorvirio.alarmmobile.core.util.HttpUtils

import java.net.URL

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * A config to define a request to the Mobile FrontEnd
 *
 * @property method The RequestMethod of the request
 * @property url The URL to the Mobile FrontEnd
 * @property path The API target URL
 * @property jwt The JWT string of a connected user
 * @property tokenVersion TokenVersion differentiate the different type of the JWT revocation
 * @property queryParams Add possibility to add query parameters in the request. Example URL/xxx/xxx/xxx?params1=param1&params2=param2
 * @property body The data contained in the request
 * @property multipartBody The multi part data contained in the request
 *
 * @return The RequestConfig Class
 */
class RequestConfig(
    val method: RequestMethodEnum,
    val url: URL,
    val path: String,
    var jwt: String,
    private val tokenVersion: String,
    val queryParams: HashMap<String, String>? = null,
    val body: JSONObject? = null,
    val multipartBody: MutableList<MultipartFormData> = mutableListOf()
) {
    /**
     * The request which the client desire to send
     *
     * @return The Request which will be received by the MobileFrontEnd
     */
    fun toHttpRequest(): Request {
        // A non-empty multipartBody takes precedence, and body is then ignored; an empty list
        // sends JSON.
        return (if (multipartBody.isNotEmpty()) multiPartRequestBuilder() else requestBuilder()).build()
    }

    private fun requestBuilder(): Request.Builder {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        // A null body becomes an empty JSON body, so DELETE, PATCH, PUT and POST always carry one.
        val bodyRequest = body?.toString()?.toRequestBody(mediaType)
            ?: "".toRequestBody(mediaType)

        return toRequestBuilder(
            bodyRequest, Headers.headersOf(
                "Content-Type", "application/json"
            )
        )
    }

    private fun multiPartRequestBuilder(): Request.Builder {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        multipartBody.forEach { multipartFormData ->
            val mimeType = HttpUtils.getMimeTypeFromFilename(multipartFormData.filename)
            // toMediaType throws if the derived MIME string is malformed; a file name with no known
            // type sends no type.
            val mediaType = mimeType?.toMediaType()
            val bodyRequest =
                multipartFormData.inputStream.use { it.readBytes().toRequestBody(mediaType) }
            builder.addFormDataPart(
                multipartFormData.parameterName,
                multipartFormData.filename,
                bodyRequest
            )
        }

        // No extra headers here; the multipart body supplies its own content type with the
        // boundary.
        return toRequestBuilder(builder.build())
    }

    /**
     * @return The Mobile API endpoint provided with all the option required by said endpoint
     */
    private fun getUrlBuilder(): HttpUrl.Builder {
        // addPathSegments splits path on slashes, so "a/b/c" becomes three segments.
        return HttpUrl.Builder().scheme(url.protocol).host(url.host).addPathSegments(path).apply {
            if (url.port > 0) {
                port(url.port)
            }
            // Values are percent-encoded here; HashMap gives no fixed parameter order.
            queryParams?.forEach { query ->
                addQueryParameter(query.key, query.value)
            }
        }
    }

    /**
     * @return The request header
     */
    private fun getHeaderBuilder(): Headers.Builder {
        // jwt is read at build time, so reassigning it before toHttpRequest changes the
        // Authorization header.
        return Headers.Builder().add("TokenVersion", tokenVersion).add("Accept-Encoding", "identity")
            .add("Cache-Control", "no-store").add("Authorization", "Bearer $jwt")
    }

    /**
     * Allow continuing the building of an already initiated RequestObject
     */
    private fun toRequestBuilder(
        requestBody: RequestBody,
        additionalHeaders: Headers? = null
    ): Request.Builder {
        val builder =
            Request.Builder().url(getUrlBuilder().build()).let {
                when (method) {
                    // GET and HEAD get no body because OkHttp rejects one for them; OPTIONS is
                    // sent with a null body.
                    RequestMethodEnum.DELETE -> it.delete(requestBody)
                    RequestMethodEnum.GET -> it.get()
                    RequestMethodEnum.HEAD -> it.head()
                    RequestMethodEnum.PATCH -> it.patch(requestBody)
                    RequestMethodEnum.PUT -> it.put(requestBody)
                    RequestMethodEnum.POST -> it.post(requestBody)
                    RequestMethodEnum.OPTIONS -> it.method("OPTIONS", null)
                }
            }

        val headerBuilder = getHeaderBuilder()
        additionalHeaders?.let {
            // addAll appends, so an additional header with an existing name is sent alongside the
            // default.
            headerBuilder.addAll(additionalHeaders)
        }

        // headers() replaces everything on the builder, so all headers must be merged before this
        // call.
        return builder.headers(headerBuilder.build())
    }
}
