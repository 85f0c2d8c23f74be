// Stand-in for Google Play services' activity recognition API (a host program these machines lack). It keeps the
// PendingIntent it was given and, playing the services' part, delivers detected activities through it.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ActivityRecognitionApi {
    private PendingIntent pendingIntent;

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent.equals(this.pendingIntent)) {
            this.pendingIntent = null;
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** Whether updates are requested now. */
    public synchronized boolean isRequested() {
        return pendingIntent != null;
    }

    /** The services' part: an activity was detected. */
    public synchronized void deliver(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        pendingIntent.send(context, 0, result.writeTo(new Intent()));
    }

    public synchronized void reset() {
        pendingIntent = null;
    }
}
