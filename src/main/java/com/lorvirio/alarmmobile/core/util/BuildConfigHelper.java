/*
 * Exposes debug-build server selection flags and extra host names, which HttpUtils and
 * BaseVersionUtils read when setting up connections.
 */
package com.lorvirio.alarmmobile.core.util;

import java.util.Set;

public interface BuildConfigHelper {
    boolean isDebug();
    boolean debugUsesDevServer();
    boolean debugUsesTestServer();
    Set<String> allowedCustomHostNames();
    boolean debugUsesTempTestServer();
    boolean debugUsesLocalServer();
    boolean debugUsesCustomServer();
}
