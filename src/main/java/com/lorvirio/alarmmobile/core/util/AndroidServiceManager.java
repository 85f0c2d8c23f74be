/*
 * Reads device state from Android system services through the one stored Context to report Wi-Fi,
 * location mode and power-saving settings. getLocationServicesMode prefers the secure
 * LOCATION_MODE setting and, only when that setting is missing, infers a mode from whether the GPS
 * and network providers are enabled. isLocationOptimized combines the other checks and is true
 * only with Wi-Fi on, high-accuracy location, device power saver off and the app exempt from
 * battery optimizations.
 */
package com.lorvirio.alarmmobile.core.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

public class AndroidServiceManager
{
    private Context mContext;

    public AndroidServiceManager(Context context)
    {
        mContext = context;
    }

    public boolean isWifiEnabled()
    {
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();

    }

    public int getLocationServicesMode()
    {
        int locationMode;
        try
        {
            // The secure setting is tried first; the provider-based fallback below runs only when
            // this lookup throws SettingNotFoundException.
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode;
        }
        catch (Settings.SettingNotFoundException e)
        {
            BaseLogger.i("Location mode settings not found: " + e.getMessage());
        }

        // Fallback when the location mode setting is unavailable: derive it from the providers
        LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProviderEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both providers on maps to high accuracy, GPS alone to sensors only, network alone to
        // battery saving, and neither to off.
        if (gpsProviderEnabled && networkProviderEnabled)
        {
            locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
        else
        {
            if (gpsProviderEnabled)
            {
                locationMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            }
            else
            {
                if (networkProviderEnabled)
                {
                    locationMode = Settings.Secure.LOCATION_MODE_BATTERY_SAVING ;
                }
                else
                {
                    locationMode = Settings.Secure.LOCATION_MODE_OFF;
                }
            }
        }
        return locationMode;
    }

    public boolean isBatteryOptimizationOnForDevice()
    {
        PowerManager powerManager  = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // This is the device-wide power saver mode, separate from the per-app exemption checked
        // below.
        return powerManager.isPowerSaveMode();

    }

    public boolean isBatteryOptimizationOnForApp()
    {
        PowerManager powerManager  = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Negated because the platform reports whether this package is exempt, so true here means
        // the app is still subject to battery optimizations.
        return !powerManager.isIgnoringBatteryOptimizations(mContext.getPackageName());
    }

    /**
     * The checks short-circuit left to right, so later system services are not queried once an
     * earlier check fails.
     */
    public boolean isLocationOptimized()
    {
        // Wifi needs to be enabled
        // Location mode needs to be high accuracy (GPS and network)
        // No Battery optimization should be applied
        return isWifiEnabled() &&
            getLocationServicesMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY &&
            !isBatteryOptimizationOnForDevice() &&
            !isBatteryOptimizationOnForApp();
    }
}
