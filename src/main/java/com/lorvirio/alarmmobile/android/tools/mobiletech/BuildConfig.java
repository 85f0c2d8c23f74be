/**
 * The build's constants, as Android generates them for the release build.
 */
package com.lorvirio.alarmmobile.android.tools.mobiletech;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvirio.alarmmobile.android.tools.mobiletech";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // The hidden haiku is not part of this tree.
  public static final long[] OBFUSCATED_HAIKU = new long[0];
}
