// Stand-in for Google Play services' GoogleApiAvailability (a host program these machines lack): here the services
// are always present, so availability is SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** The version the stand-in reports as installed. */
    public static final int STAND_IN_APK_VERSION = 240000000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public int getApkVersion(Context context) {
        return STAND_IN_APK_VERSION;
    }
}
