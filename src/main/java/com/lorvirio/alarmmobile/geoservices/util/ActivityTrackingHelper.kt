package com.lorvirio.alarmmobile.geoservices.util

import android.location.Location
import com.lorvirio.alarmmobile.core.util.BaseDateUtils
import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.google.android.gms.location.ActivityRecognitionResult
import kotlin.jvm.JvmStatic

object ActivityTrackingHelper {

    // 4 Minutes buffer between activity and Mock Location
    const val ACTIVITY_UPDATE_PERIOD = 4

    // A location from the "mlp" provider is treated as a mock location
    private const val FAKE_LOCATION_PROVIDER = "mlp"

    @JvmStatic
    fun hasActivityOccurredWithinTimeBuffer(
            activity: ActivityRecognitionResult?, location: Location, activityChecksEnabled: Boolean = true): Boolean {

        // Activity checks can be skipped for mock locations
        if (!activityChecksEnabled && location.provider.equals(FAKE_LOCATION_PROVIDER)) {
            BaseLogger.d("===>Activity Check Disabled for Mock Locations when having a fake location provider")
            return true
        }

        // A null activity never matches; otherwise the activity must have occurred
        // within the buffer period of the location.
        return activity != null &&
                BaseDateUtils.getRoundedMinutesBetween(
                        Math.abs(activity.time - location.time)) <= ACTIVITY_UPDATE_PERIOD
    }
}
