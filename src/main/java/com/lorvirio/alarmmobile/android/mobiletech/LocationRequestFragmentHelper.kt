/*
 * Answers location and activity recognition permission questions through
 * ContextCompat.checkSelfPermission. When VersionUtils.isVersionAtLeast10 returns false,
 * background location and activity recognition are counted as granted without any check.
 */
package com.lorvirio.alarmmobile.android.mobiletech

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object LocationRequestFragmentHelper {
    /**
     * Track if user has granted permission or not
     *
     * @return true if user has granted fine location access
     */
    @Suppress("unused")
    @JvmStatic
    fun userHasGrantedFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun userHasGrantedBackgroundLocationPermission(context: Context): Boolean {
        // Only on versions where the check applies does a denied ACCESS_BACKGROUND_LOCATION make
        // this return false; otherwise the result is always true.
        return if (VersionUtils.isVersionAtLeast10()) {
            ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    @JvmStatic
    fun userHasGrantedLocationPermission(context: Context): Boolean {
        // Both permissions are required: fine location granted but background location denied, on
        // a version where the background check applies, gives false.
        return userHasGrantedFineLocationPermission(context) && userHasGrantedBackgroundLocationPermission(context)
    }

    @JvmStatic
    fun userHasGrantedActivityPermission(context: Context): Boolean {
        return if (VersionUtils.isVersionAtLeast10()) {
            ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // treated as granted before Android 10
            true
        }
    }

}
