// Stand-in for Google Play services' ConnectionResult (a host program these machines lack): the members the app calls.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
    public static final int API_UNAVAILABLE = 16;

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
