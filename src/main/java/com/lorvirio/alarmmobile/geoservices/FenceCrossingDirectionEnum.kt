/*
 * Integer codes for the direction in which a geofence boundary was crossed.
 */
package com.lorvirio.alarmmobile.geoservices

object FenceCrossingDirectionEnum {
    const val LeavingFencedArea = 0
    const val EnteringFencedArea = 1
}
