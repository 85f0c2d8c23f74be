package com.lorvirio.alarmmobile.core.microapi.businessobject

/**
 * The possible request methods
 */
enum class RequestMethodEnum {
    /**
     * Adding a value requires a new branch in RequestConfig's exhaustive when.
     */
    GET,
    DELETE,
    HEAD,
    OPTIONS,
    PATCH,
    POST,
    PUT
}
