/*
 * Passes WebView geolocation prompts and file-picker requests to collaborators given to the
 * constructor: a LocationPermissionManager grants location access or asks for it, and a
 * FileChooser handles file selection.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.content.Context;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Handles geolocation prompts and file choosing within the WebView.
 */
public class MobileTechWebChromeClient extends WebChromeClient {

    private final FileChooser mFileChooser;
    private final LocationPermissionManager mLocationPermissionManager;

    public MobileTechWebChromeClient(FileChooser fileChooser, LocationPermissionManager locationPermissionManager) {
        mFileChooser = fileChooser;
        mLocationPermissionManager = locationPermissionManager;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

        if (mLocationPermissionManager.hasLocationPermission()) {
            // Location settings are checked before access is granted, while the permission is
            // already held.
            mLocationPermissionManager.checkLocationSettings("gps");

            // grant the origin location access without remembering it
            callback.invoke(origin, true, false);
        } else {
            // We need to ask the user for location permission
            mLocationPermissionManager.requestLocationPermission(origin, callback);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        mFileChooser.onShowFileChooser(webView.getContext(), filePathCallback, fileChooserParams);
        // Returning true tells the WebView the app handles the chooser, so the FileChooser must
        // call filePathCallback when selection ends.
        return true;
    }

    public interface FileChooser {
        void onShowFileChooser(Context context, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }
}
