/*
 * Sealed hierarchy of HTTP errors that carry a status code and a message; the Throwable message is
 * the debug text, and the three fixed subclasses use 401 or 404.
 */
package com.lorvirio.alarmmobile.core.businessobject

sealed class HttpException(
    val errorCode: Int,
    val errorMessage: HttpErrorMessage
) : Throwable(errorMessage.debugErrorMessage) {

    open class ClientException(errorCode: Int, errorResponse: HttpErrorMessage) :
        HttpException(errorCode, errorResponse)

    class JwtExpiredException(message: String) : ClientException(401, HttpErrorMessage(message))

    class ApiNotLoadedException(message: String) : ClientException(401, HttpErrorMessage(message))

    class ApiNotSupportedException(message: String) : ClientException(404, HttpErrorMessage(message))
}

const val clientRangeFrom = 400L
const val clientRangeTo = 415L
