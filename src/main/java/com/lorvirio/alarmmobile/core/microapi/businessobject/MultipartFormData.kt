/*
 * One file part of a multipart request; RequestConfig reads and closes its stream while building
 * the request.
 */
package com.lorvirio.alarmmobile.core.microapi.businessobject

import java.io.InputStream

data class MultipartFormData(
    val parameterName: String,
    val filename: String,
    val inputStream: InputStream
)
