/*
 * Runs a WorkManager job that reports one geofence crossing. startWork reads the crossing details
 * from the worker's input data and builds a FenceCrossedRequestData that also carries the current
 * time. It hands that data to GeofenceManager together with a listener bound to the future's
 * completer. The future fails at once when GeofenceManager returns false; otherwise it completes
 * when one listener callback sets success or failure. generateTag builds a tag from the fence id
 * followed by a millisecond timestamp.
 */
package com.lorvirio.alarmmobile.geoservices

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.core.util.StringUtils
import com.lorvirio.alarmmobile.geoservices.listener.BaseGeoFenceRequestListener
import com.lorvirio.alarmmobile.geoservices.listener.GeoServicesClientRequestListener
import com.lorvirio.alarmmobile.geoservices.request.FenceCrossedRequestData
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse
import com.google.common.util.concurrent.ListenableFuture

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FenceCrossedRequestWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams)
{
    companion object {
        private const val TAG_LENGTH = 99

        const val EXTRA_FENCE_ID = "EXTRA_FENCE_ID"
        const val EXTRA_FENCE_TYPE = "EXTRA_FENCE_TYPE"
        const val EXTRA_DIRECTION = "EXTRA_DIRECTION"
        const val EXTRA_LATITUDE = "EXTRA_LATITUDE"
        const val EXTRA_LONGITUDE = "EXTRA_LONGITUDE"
        const val EXTRA_ACCURACY = "EXTRA_ACCURACY"
        const val EXTRA_DATE_LONG = "EXTRA_DATE_LONG"

        @JvmStatic
        fun generateTag(fenceId: Long): String {
            // Append a timestamp so tags for the same fence stay unique.
            val localFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            // The pattern always yields 23 characters in the device's default time zone, so fence
            // 42 gives "42" plus 23 characters, 25 in all, before abbreviateString is applied with
            // TAG_LENGTH.
            val dateString = localFormat.format(Calendar.getInstance().time)
            val result = fenceId.toString() + dateString
            return StringUtils.abbreviateString(result, TAG_LENGTH)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture(AlarmResolver(object : AlarmWork<Result> {
            override fun doWork(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
                BaseLogger.d("onStartJob")

                val inputData = inputData.keyValueMap

                val listener: BaseGeoFenceRequestListener<BaseGeoFenceResponse> = FenceCrossedRequestListener(completer)

                // Each value is cast to a fixed type: Long for the fence id and date, Int for type
                // and direction, Double for the coordinates and Float for accuracy. A missing key
                // or a different stored type throws here, and AlarmResolver logs and rethrows it.
                val fenceId: Long = inputData[EXTRA_FENCE_ID] as Long
                val fenceType: Int = inputData[EXTRA_FENCE_TYPE] as Int
                val direction: Int = inputData[EXTRA_DIRECTION] as Int
                val latitude: Double = inputData[EXTRA_LATITUDE] as Double
                val longitude: Double = inputData[EXTRA_LONGITUDE] as Double
                val accuracy: Float = inputData[EXTRA_ACCURACY] as Float
                val dateLong: Long = inputData[EXTRA_DATE_LONG] as Long
                // The date is the crossing moment given in epoch milliseconds by the caller, while
                // time below is when this work actually runs, so the request carries both.
                val date = Date(dateLong)

                val time = Calendar.getInstance().time

                val fenceCrossedRequestData = FenceCrossedRequestData(
                    fenceId, fenceType, direction, latitude,
                    longitude, accuracy, date, time
                )
                // Not initialised or disabled: no request is sent, so the work ends here.
                if (!GeofenceManager.doFenceCrossedRequest(listener, fenceCrossedRequestData)) {
                    completer.set(ListenableWorker.Result.failure())
                }
                // The completer is returned only as a debug label. Otherwise the future stays
                // pending until a listener callback sets it.
                return completer
            }
        }))
    }

    /**
     * Every callback runs super first and then sets the result once. Every failure path returns
     * failure(), so WorkManager does not retry.
     */
    private class FenceCrossedRequestListener(private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>) :
        GeoServicesClientRequestListener<BaseGeoFenceResponse>() {
        override fun notifySuccess(response: BaseGeoFenceResponse) {
            super.notifySuccess(response)
            BaseLogger.w("FenceCrossed success")
            completer.set(ListenableWorker.Result.success())
        }

        override fun notifyAuthenticationFailure(response: BaseGeoFenceResponse) {
            super.notifyAuthenticationFailure(response)
            BaseLogger.w("FenceCrossed authentication failed")
            completer.set(ListenableWorker.Result.failure())
        }

        override fun notifyHttpRequestFailed(throwable: Throwable) {
            super.notifyHttpRequestFailed(throwable)
            BaseLogger.i("FenceCrossed request failed")
            completer.set(ListenableWorker.Result.failure())
        }

        /**
         * Unlike the other callbacks, an outage sets failure without logging anything here.
         */
        override fun notifyOutageReported(outageMessage: String) {
            super.notifyOutageReported(outageMessage)
            completer.set(ListenableWorker.Result.failure())
        }
    }
}
