/*
 * Supplies a fixed release configuration to shared core code: every debug and server selection
 * flag returns false. A single instance is exposed as BUILD_CONFIG behind a private constructor,
 * and MobileTech.getBuildConfigHelper returns it.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import com.lorvirio.alarmmobile.core.util.BuildConfigHelper;

import java.util.HashSet;
import java.util.Set;

public class MobileTechBuildConfigHelper implements BuildConfigHelper {

    public static final MobileTechBuildConfigHelper BUILD_CONFIG = new MobileTechBuildConfigHelper();

    private MobileTechBuildConfigHelper() { }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean debugUsesCustomServer() {
        return false;

    }

    @Override
    public boolean debugUsesLocalServer() {
        return false;
    }

    @Override
    public boolean debugUsesDevServer() {
        return false;
    }


    @Override
    public boolean debugUsesTestServer() {
        return false;
    }

    @Override
    public boolean debugUsesTempTestServer() {
        return false;
    }

    @Override
    public Set<String> allowedCustomHostNames() {
        // Returns a new empty set on each call, so no custom host names are allowed.
        return new HashSet<>();
    }
}
