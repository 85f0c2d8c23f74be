package com.lorvirio.alarmmobile.geoservices.activityrecognition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the activity updates Play services sends through the PendingIntent and hands them to the worker.
 */
class ActivityRecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ActivityRecognitionWorker.enqueueWork(context, intent)
    }
}
