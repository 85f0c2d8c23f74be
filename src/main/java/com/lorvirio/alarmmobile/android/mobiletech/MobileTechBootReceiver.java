/*
 * Restarts geo services after the base receiver handles the broadcast, casting the application
 * context to MobileTech and calling startGeoServices without forcing GPS.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.content.Context;
import android.content.Intent;

import com.lorvirio.alarmmobile.geoservices.GeoServicesBootOrAppUpdateReceiver;

public class MobileTechBootReceiver extends GeoServicesBootOrAppUpdateReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        MobileTech application = (MobileTech) context.getApplicationContext();

        application.startGeoServices(false);
    }
}
