/*
 * Immutable value describing one fence crossing and when its request was sent; equality compares
 * every field.
 */
package com.lorvirio.alarmmobile.geoservices.request

import java.util.Date

data class FenceCrossedRequestData(
        val fenceId: Long,
        val fenceType: Int,
        val direction: Int,
        val latitudeAtCrossing: Double,
        val longitudeAtCrossing: Double,
        val locationPrecisionAtCrossingMeters: Float,
        val crossingTime: Date,
        val requestSentTime: Date)
