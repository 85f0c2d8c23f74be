/*
 * Obtains location permission for WebView geolocation prompts and asks the user to enable a
 * disabled location provider. requestLocationPermission stores the page origin and callback, then
 * asks the activity for the permissions from getRequiredPermissions. When onPermissionResult later
 * receives this class's request code, it answers the stored callback and checks the GPS provider.
 * If that provider is off, a dialog leads to the system location settings.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;

import androidx.appcompat.app.AlertDialog;

import com.lorvirio.alarmmobile.android.tools.mobiletech.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class LocationPermissionManager implements PermissionListener {

    /**
     * Identifies this class's permission request among all results the activity delivers.
     */
    private static final int PERMISSION_REQUEST_CODE = 88;
    private final MainActivity mActivity;
    private GeolocationPermissions.Callback mCallback;
    private String mOrigin;
    public LocationPermissionManager(MainActivity activity) {
        mActivity = activity;
    }

    public boolean hasLocationPermission() {
        return mActivity.hasSystemPermissions(getRequiredPermissions());
    }

    /**
     * Only the latest origin and callback are kept; a second call before the result replaces the
     * first.
     */
    void requestLocationPermission(String origin, GeolocationPermissions.Callback callback)
    {
        this.mOrigin = origin;
        this.mCallback = callback;

        mActivity.requestAndroidPermissions(PERMISSION_REQUEST_CODE, getRequiredPermissions());
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if(mCallback == null) {
            MobileTechLogger.e("onPermissionResult: callback is null");
            return;
        }

        if(mOrigin == null) {
            MobileTechLogger.e("onPermissionResult: origin is null");
            return;
        }

        // GeolocationPermissions.Callback.invoke takes origin, allow and retain. Here allow is
        // true and retain is false, so WebView does not remember the answer. grantResults is not
        // consulted.
        mCallback.invoke(mOrigin, true, false);
        checkLocationSettings(LocationManager.GPS_PROVIDER);
    }

    public void checkLocationSettings(String network) {
        checkLocationSettings(network, null);
    }

    /**
     * Returns true when the provider is enabled. Otherwise it shows the dialog and returns false
     * at once, without waiting for the user.
     */
    public boolean checkLocationSettings(String network, final Function0<Unit> onCancelAction) {
        final LocationManager mgr = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        if (!mgr.isProviderEnabled(network)) {
            buildLocationSettingsDialog(onCancelAction);
            return false;
        }
        return true;
    }

    private void buildLocationSettingsDialog(final Function0<Unit> onCancelAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity.getString(R.string.enable_location_services))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.location_services_dialog_okay), (dialog, id) -> startLocationSettings());

        // The dialog is not cancelable. With a null onCancelAction there is no cancel button, and
        // the only way out is the settings button.
        if(onCancelAction != null) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
                onCancelAction.invoke();
            });
        }
        builder.create().show();
    }

    private void startLocationSettings() {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mActivity.startActivity(i);
    }

    /**
     * Fine location is requested in every case. Background location is added only when
     * isVersionAtLeast10 holds and isVersionAtLeast11 does not, and activity recognition whenever
     * isVersionAtLeast10 holds.
     */
    public static String[] getRequiredPermissions() {
        if (VersionUtils.isVersionAtLeast11()) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION };
        } else if (VersionUtils.isVersionAtLeast10()) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};
        }

        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    }
}
