/*
 * Plugs a custom JSON adapter into Moshi for Play services' ActivityRecognitionResult, giving it
 * Moshi's own adapter for the DetectedActivity items inside.
 */
package com.lorvirio.alarmmobile.geoservices.activityrecognition

import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * Gives Moshi the [ActivityRecognitionResultJsonAdapter] for [ActivityRecognitionResult].
 */
class ActivityRecognitionResultAdapterFactory : JsonAdapter.Factory {
    /**
     * The type must be exactly ActivityRecognitionResult; any other type gets null, which tells
     * Moshi to try its next factory.
     */
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? =
        if (type == ActivityRecognitionResult::class.java) {
            ActivityRecognitionResultJsonAdapter(moshi.adapter(DetectedActivity::class.java))
        } else {
            null
        }
}
