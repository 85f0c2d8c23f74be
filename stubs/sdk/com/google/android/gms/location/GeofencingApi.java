// Stand-in for Google Play services' geofencing API (a host program these machines lack). It keeps the fences and
// the PendingIntent it was given, and, playing the services' part, fires a transition through that PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingApi {
    private final List<Geofence> geofences = new ArrayList<>();
    private PendingIntent pendingIntent;
    private int additions;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(17, "API not connected"));
        }
        geofences.addAll(request.getGeofences());
        this.pendingIntent = pendingIntent;
        additions++;
        return new PendingResult<>(Status.SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(17, "API not connected"));
        }
        if (pendingIntent.equals(this.pendingIntent)) {
            geofences.clear();
            this.pendingIntent = null;
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    /** The fences registered now. */
    public synchronized List<Geofence> getRegisteredGeofences() {
        return new ArrayList<>(geofences);
    }

    /** How many times fences were registered. */
    public synchronized int getAdditions() {
        return additions;
    }

    /** The services' part: the device crossed the named registered fences at the given location. */
    public synchronized void fireTransition(Context context, int transition, Location location, String... requestIds)
            throws PendingIntent.CanceledException {
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        pendingIntent.send(context, 0, fillIn);
    }

    /** Forgets everything, as a fresh device would. */
    public synchronized void reset() {
        geofences.clear();
        pendingIntent = null;
        additions = 0;
    }
}
