/*
 * Moshi adapter that turns an ActivityRecognitionResult into a JSON object with three fields and
 * builds one back from such an object. Each DetectedActivity in the list is passed to the injected
 * element adapter, so this class only handles the outer object and the array around the
 * activities. Reading accepts the fields in any order and skips names it does not know. A field
 * that is missing keeps its default value. Writing a null value produces no output at all.
 */
package com.lorvirio.alarmmobile.geoservices.activityrecognition

import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

import java.util.ArrayList

// Reads and writes an ActivityRecognitionResult field by field
class ActivityRecognitionResultJsonAdapter(
    private val detectedActivityAdapter: JsonAdapter<DetectedActivity>
) : JsonAdapter<ActivityRecognitionResult>() {

    companion object {

        private const val PROBABLE_ACTIVITIES = "probableActivities"
        private const val TIME = "time"
        private const val ELAPSED_REALTIME_MILLIS = "elapsedRealtimeMillis"
    }

    /**
     * The index of each name here is the number that selectName returns in fromJson, so the case
     * branches 0, 1 and 2 depend on this order.
     */
    private val options = JsonReader.Options.of(
        PROBABLE_ACTIVITIES,
        TIME,
        ELAPSED_REALTIME_MILLIS
    )

    override fun fromJson(reader: JsonReader): ActivityRecognitionResult {
        // These defaults are used when a field is absent, so an empty object gives no activities
        // and both timestamps at 0.
        var probableActivities: List<DetectedActivity> = emptyList()
        var time = 0L
        var elapsedRealtimeMillis = 0L

        reader.beginObject()
        while (reader.hasNext()) {
            // A name that is not in options gives -1 and reaches skipValue, so extra fields are
            // consumed without breaking the loop.
            when (reader.selectName(options)) {
                0 -> probableActivities = readList(reader, detectedActivityAdapter)
                1 -> time = reader.nextLong()
                2 -> elapsedRealtimeMillis = reader.nextLong()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        return ActivityRecognitionResult(probableActivities, time, elapsedRealtimeMillis)
    }

    override fun toJson(writer: JsonWriter, value: ActivityRecognitionResult?) {
        if (value != null) {
            writer.beginObject()
            // The write order differs from the order in options; reading still works because
            // fields are matched by name, not by position.
            writer.name(ELAPSED_REALTIME_MILLIS).value(value.elapsedRealtimeMillis)
            writeList(writer.name(PROBABLE_ACTIVITIES), detectedActivityAdapter, value.probableActivities)
            writer.name(TIME).value(value.time)
            writer.endObject()
        }
    }

    private fun readList(reader: JsonReader, adapter: JsonAdapter<DetectedActivity>): List<DetectedActivity> {
        val list: ArrayList<DetectedActivity> = arrayListOf()
        reader.beginArray()
        while (reader.hasNext()) {
            // An element that the element adapter decodes to null is dropped, so the list can be
            // shorter than the JSON array.
            adapter.fromJson(reader)
                ?.also { list.add(it) }

        }
        reader.endArray()
        return list
    }

    private fun writeList(
        writer: JsonWriter,
        adapter: JsonAdapter<DetectedActivity>,
        list: List<DetectedActivity>
    ) {
        writer.beginArray()
        list.forEach {
            adapter.toJson(writer, it)
        }
        writer.endArray()
    }
}
