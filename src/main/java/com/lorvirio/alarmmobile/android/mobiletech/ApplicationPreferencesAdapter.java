/*
 * Keeps the installation id, the geofence password and the geofence-enabled flag in a private
 * SharedPreferences file, using the read and write helpers inherited from BasePreferencesAdapter.
 * Each value has a cached field and a loaded flag. A getter reads storage only on its first call
 * and returns the cache after that. Setters and clear methods update storage and the cache
 * together, so later reads never go back to storage.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.content.Context;

import com.lorvirio.alarmmobile.core.database.BasePreferencesAdapter;
import com.lorvirio.alarmmobile.geoservices.database.GeoServicesAdapter;

public class ApplicationPreferencesAdapter extends BasePreferencesAdapter implements GeoServicesAdapter {

    private static final String APPLICATION_PREFERENCE_KEY = "APPLICATION_PREFERENCE_KEY";
    private static final String INSTALLATION_UUID_KEY = "INSTALLATION_UUID_KEY";
    private static final String GEOSERVICES_PASSWORD_KEY = "GEOSERVICES_PASSWORD_KEY";
    private static final String GEOSERVICES_ENABLED_KEY = "GEOSERVICES_ENABLED_KEY";

    private String mInstallationUid;
    /**
     * The flag is kept apart from the value because a value read from storage can legitimately
     * equal the default ("" here, null for the password). Without the flag, such a result could
     * not be told apart from "not read yet".
     */
    private boolean mInstallationUidLoaded = false;

    private String mGeoFencePassword;
    private boolean mGeoFencePasswordLoaded = false;

    private boolean mGeoFenceIsEnabled;
    private boolean mGeoFenceIsEnabledLoaded = false;

    public ApplicationPreferencesAdapter(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        super(context.getSharedPreferences(APPLICATION_PREFERENCE_KEY, 0));
    }

    public void setInstallationUid(String installationUid) {
        putString(INSTALLATION_UUID_KEY, installationUid);
        mInstallationUid = installationUid;
        mInstallationUidLoaded = true;
    }

    public String getInstallationUid() {
        if (!mInstallationUidLoaded) {
            // A missing key yields an empty string, not null, so callers get "" until
            // setInstallationUid has been called.
            mInstallationUid = getString(INSTALLATION_UUID_KEY, "");
            mInstallationUidLoaded = true;
        }
        return mInstallationUid;
    }

    @Override
    public void setGeoFencePassword(String securityToken) {
        putString(GEOSERVICES_PASSWORD_KEY, securityToken);
        mGeoFencePassword = securityToken;
        mGeoFencePasswordLoaded = true;
    }

    @Override
    public String getGeoFencePassword() {
        if (!mGeoFencePasswordLoaded) {
            // An absent password reads as null, the same state that clearGeoFencePassword leaves
            // behind.
            mGeoFencePassword = getString(GEOSERVICES_PASSWORD_KEY, null);
            mGeoFencePasswordLoaded = true;
        }

        return mGeoFencePassword;
    }

    @Override
    public void clearGeoFencePassword() {
        remove(GEOSERVICES_PASSWORD_KEY);
        mGeoFencePassword = null;
        // The loaded flag stays true, so the cached null is returned and the removed key is not
        // read again.
        mGeoFencePasswordLoaded = true;
    }

    @Override
    public void setGeoFenceIsEnabled(boolean isTracking) {
        putBoolean(GEOSERVICES_ENABLED_KEY, isTracking);
        mGeoFenceIsEnabled = isTracking;
        mGeoFenceIsEnabledLoaded = true;
    }

    @Override
    public boolean getGeoFenceIsEnabled() {
        if (!mGeoFenceIsEnabledLoaded) {
            // A flag that was never stored counts as disabled.
            mGeoFenceIsEnabled = getBoolean(GEOSERVICES_ENABLED_KEY, false);
            mGeoFenceIsEnabledLoaded = true;
        }

        return mGeoFenceIsEnabled;
    }

    @Override
    public void clearGeoFenceIsEnabled() {
        remove(GEOSERVICES_ENABLED_KEY);
        mGeoFenceIsEnabled = false;
        // Clearing resets the cache to the same false that a fresh read of the missing key would
        // give.
        mGeoFenceIsEnabledLoaded = true;
    }
}
