package com.lorvirio.alarmmobile.core.webservice.response

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response for failures at the client level, carrying the error message as the detail.
 */
@JsonClass(generateAdapter = true)
data class ClientErrorResponse(@Json(name = "detail") var errorMessage: String = "")
