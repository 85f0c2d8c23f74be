/*
 * Moshi qualifier marking a Boolean sent as the string "true" or "false", handled by
 * ForceStringToBooleanJsonAdapter.
 */
package com.lorvirio.alarmmobile.core.webservice.parser

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
@JsonQualifier
annotation class ForceStringToBoolean
