package com.lorvirio.alarmmobile.geoservices

import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.lorvirio.alarmmobile.core.util.BaseLogger
import com.lorvirio.alarmmobile.geoservices.listener.GeoServicesClientRequestListener
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse
import com.google.common.util.concurrent.ListenableFuture

/**
 * The work ends only when GetAllFencesRequestListener sets a result, not when startWork returns.
 */
class GeofenceSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture(AlarmResolver(object : AlarmWork<Result> {
            override fun doWork(completer: CallbackToFutureAdapter.Completer<Result>): Any? {
                BaseLogger.d("onStartJob")

                // Call through to the geofence manager to get the latest geofences.
                // Not initialised or disabled: no request is sent, so the work ends here.
                if (!GeofenceManager.getLatestGeoFences(GetAllFencesRequestListener(completer))) {
                    completer.set(ListenableWorker.Result.failure())
                }
                // The completer is returned only as a debug label. Otherwise the future stays
                // pending until one of the listener callbacks completes it.
                return completer
            }
        }))
    }

    /**
     * Each callback runs super first and then sets the result once. Authentication, HTTP and outage
     * failures all return failure(), so WorkManager does not retry this run.
     */
    class GetAllFencesRequestListener(
        private val mCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    ) : GeoServicesClientRequestListener<BaseGeoFenceResponse>() {
        override fun notifySuccess(response: BaseGeoFenceResponse) {
            super.notifySuccess(response)
            BaseLogger.d("GetAllFences success")
            mCompleter.set(ListenableWorker.Result.success())
        }

        override fun notifyAuthenticationFailure(response: BaseGeoFenceResponse) {
            super.notifyAuthenticationFailure(response)
            BaseLogger.w("GetAllFences authentication failure")
            mCompleter.set(ListenableWorker.Result.failure())
        }

        override fun notifyHttpRequestFailed(throwable: Throwable) {
            super.notifyHttpRequestFailed(throwable)
            BaseLogger.i("GetAllFences http request failure")
            mCompleter.set(ListenableWorker.Result.failure())
        }

        override fun notifyOutageReported(outageMessage: String) {
            super.notifyOutageReported(outageMessage)
            mCompleter.set(ListenableWorker.Result.failure())
        }
    }
}
