/*
 * Hands activity-recognition results from an Intent over to WorkManager. enqueueWork pulls the
 * result out of the Intent, turns it into a JSON string with the shared adapter, stores that
 * string in the request's input Data under a single key, and enqueues a one-time request for this
 * worker. Later, doWork reads the string back, parses it with the same adapter and passes the
 * result to GeofenceManager.updateLatestActivity. Going through JSON lets the result travel in
 * Data, which holds only simple values such as strings. Because both sides use the one lazily
 * built adapter, the format written and the format read always match.
 */
package com.lorvirio.alarmmobile.geoservices.activityrecognition

import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lorvirio.alarmmobile.geoservices.GeofenceManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class ActivityRecognitionWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    companion object {

        /**
         * Built on first use and kept for the process, so the adapter factory is registered once
         * for both enqueueWork and doWork.
         */
        private val moshi: Moshi by lazy {
            Moshi.Builder()
                .add(ActivityRecognitionResultAdapterFactory())
                .build()
        }

        private val activityRecognitionResultAdapter: JsonAdapter<ActivityRecognitionResult> by lazy {
            moshi.adapter(ActivityRecognitionResult::class.java)
        }

        fun enqueueWork(context: Context, intent: Intent) {
            // If the Intent carries no result, or extraction gives null, nothing is enqueued.
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult.extractResult(intent)
                    ?.let { result ->
                        val resultJson = activityRecognitionResultAdapter.toJson(result)
                        val data = Data.Builder()
                            .putString(ACTIVITY_RECOGNITION_RESULT, resultJson)
                            .build()
                        val workRequest = OneTimeWorkRequest.Builder(
                            ActivityRecognitionWorker::class.java
                        )
                            .setInputData(data)
                            .build()
                        WorkManager.getInstance(context).enqueue(workRequest)
                    }
            }
        }

        /**
         * The same key is used to write the input data in enqueueWork and to read it in doWork;
         * the two must match.
         */
        private const val ACTIVITY_RECOGNITION_RESULT = "ActivityRecognitionResult"
    }

    /**
     * Returns failure if the input key is missing or parsing returns null; success is returned
     * only after the latest activity has been stored.
     */
    override fun doWork(): Result =
        inputData.getString(ACTIVITY_RECOGNITION_RESULT)
            // Parse the JSON back into a ActivityRecognitionResult instance
            ?.let { activityRecognitionResultAdapter.fromJson(it) }
            // Handle if it failed to parse
            ?.let { result ->
                // Save the latest activity
                GeofenceManager.updateLatestActivity(result)
                Result.success()
            } ?: Result.failure()
}
