/*
 * Adds two app-specific helpers to BaseVersionUtils: the device UID is the installation UID stored
 * by MobileTech, and getHaiku builds the string sent with both fence requests.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import com.lorvirio.alarmmobile.android.tools.mobiletech.BuildConfig;
import com.lorvirio.alarmmobile.core.util.BaseVersionUtils;

import net.java.belralin.obfuscate.ObfuscatedString;

public class VersionUtils extends BaseVersionUtils {

    public static String getDeviceUid(MobileTech application) {
        return application.getPreferencesAdapter().getInstallationUid();
    }

    public static String getHaiku() {
        return new ObfuscatedString(BuildConfig.OBFUSCATED_HAIKU).toString();
    }
}
