/*
 * Static helpers that read device and OS details from android.os.Build, detect Amazon Kindle and
 * Fire TV hardware, check Google Play services, and compare dotted app version strings. Most
 * methods are stateless reads. getPhoneDescription and isKindle combine the model and manufacturer
 * getters, and getMobileDeviceType builds on isFireTv. isMajorUpdate screens out equal, lettered,
 * empty and very short inputs, then trims both versions to their first two dot-separated parts and
 * passes them to versionCompare. deviceUsesNoCertTrustManager reads only the flags of the
 * BuildConfigHelper it is given.
 */
package com.lorvirio.alarmmobile.core.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvirio.alarmmobile.core.businessobject.MobileDeviceTypeEnum;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class BaseVersionUtils {

    private static final String AMAZON_MANUFACTURER = "Amazon";
    private static final String AMAZON_MODEL_KF = "KF";
    private static final String AMAZON_MODEL_KINDLE_FIRE = "Kindle Fire";
    private static final String AMAZON_FEATURE_FIRE_TV = "amazon.hardware.fire_tv";

    /**
     * The constructor is public but always throws, so creating an instance fails at runtime and
     * callers must use the static methods.
     */
    public BaseVersionUtils() {
        throw new RuntimeException("This class is meant to be used statically and should not be instantiated!");
    }
    public static String getSdk() {
        // Returns the API level as decimal text; for example, 33 becomes "33".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    /**
     * Delegates to getRelease, so both return the same Build.VERSION.RELEASE string.
     */
    public static String getReleaseVersion() {
        return getRelease();
    }

    public static String getPhoneDescription() {
        String model = getModel();
        // The comparison ignores case, so a model that already starts with the maker's name is not
        // prefixed twice. Model "Pixel 7" with maker "Google" takes the else branch and gives
        // "Google Pixel 7". There only the manufacturer goes through StringUtils.capitalize; the
        // model is appended unchanged.
        if(model.toLowerCase().startsWith(getManufacturer().toLowerCase())){
            return StringUtils.capitalize(getModel());
        }else {
            return StringUtils.capitalize(getManufacturer()) + " " + getModel();
        }
    }

    public static boolean isKindle() {
        String model = getModel();
        // The manufacturer must match AMAZON_MANUFACTURER exactly, case included. The model must
        // either start with AMAZON_MODEL_KF or equal AMAZON_MODEL_KINDLE_FIRE in full.
        return getManufacturer().equals(AMAZON_MANUFACTURER) && (model.startsWith(AMAZON_MODEL_KF) || model.equals(AMAZON_MODEL_KINDLE_FIRE));
    }

    public static boolean isFireTv(Context context) {
        // Uses a package manager feature flag rather than Build fields, which is why it needs a
        // Context.
        return (context.getPackageManager().hasSystemFeature(AMAZON_FEATURE_FIRE_TV));
    }

    public static boolean deviceSupportsFcm() {
        // Only the Kindle check decides the result; Play services availability is not consulted
        // here.
        return !isKindle();
    }

    public static int getMobileDeviceType(Context context){
        int deviceType;
        // Only Fire TV gets its own type. A Kindle tablet or any other device is reported as
        // ANDROID.
        if (isFireTv(context)) {
            deviceType = MobileDeviceTypeEnum.AMAZON_FIRE_TV;
        } else {
            deviceType = MobileDeviceTypeEnum.ANDROID;
        }

        return deviceType;
    }

    public static boolean playServicesUpToDate(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS yields false, including a disabled service or one that
        // needs an update.
        return status == ConnectionResult.SUCCESS;
    }

    public static int getPlayServicesVersion(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.getApkVersion(context);
    }

    //Check if the current version has more major updates than the previous one
    public static boolean isMajorUpdate(String oldVersion, String newVersion) {
        // A null oldVersion skips this shortcut even when newVersion is also null.
        if (oldVersion != null && oldVersion.equals(newVersion)) {
            return false;
        }

        //Versions containing letters (such as "beta" or "alpha") are never compared
        if ((oldVersion != null && oldVersion.matches(".*[a-zA-Z].*")) || (newVersion != null && newVersion.matches(".*[a-zA-Z].*"))) {
            return false;
        }

        //If either version is empty or too short to compare, treat it as a major update
        if (StringUtils.isNullOrEmpty(oldVersion) || StringUtils.isNullOrEmpty(newVersion) || oldVersion.length() < 3 || newVersion.length() < 3) {
            return true;
        }

        //Turns a string such as "11.0.0.12" into an array that looks like ["11","0","0","12"]
        String[] oldVersionNumbers = oldVersion.split("\\.");
        String[] newVersionNumbers = newVersion.split("\\.");

        //Get the version up to the two most major numbers (12.0 for example), or the one a version without a dot has
        oldVersionNumbers = Arrays.copyOfRange(oldVersionNumbers, 0, Math.min(2, oldVersionNumbers.length));
        newVersionNumbers = Arrays.copyOfRange(newVersionNumbers, 0, Math.min(2, newVersionNumbers.length));

        // Example: "11.2.3" to "12.0" compares [11,2] with [12,0]; 11 < 12 gives -1, so the result
        // is true. "12.0.5" to "12.0.9" compares [12,0] with [12,0], which gives 0 and false,
        // because the parts after the second are dropped.
        return versionCompare(oldVersionNumbers, newVersionNumbers) < 0;
    }

    //This does not handle strings such as "beta" or "alpha", those should be handled before comparing the versions
    public static int versionCompare(String[] oldVersionNumbers, String[] newVersionNumbers) {
        // Walks only the indices both arrays share. Parts are compared as text first, so only the
        // first differing pair is parsed. If that part is not an integer, Integer.valueOf throws
        // NumberFormatException.
        for(int i = 0; i < oldVersionNumbers.length && i < newVersionNumbers.length; i++){
            if(!oldVersionNumbers[i].equals(newVersionNumbers[i])){
                return Integer.signum(Integer.valueOf(oldVersionNumbers[i]).compareTo(Integer.valueOf(newVersionNumbers[i])));
            }
        }

        //If length doesn't match and the base are all the same, one is lower than the other.
        return Integer.signum(oldVersionNumbers.length - newVersionNumbers.length);
    }

    /**
     * True only for debug builds that target a custom, dev or local server, or the test server
     * while the temporary test server flag is off. When isDebug is false, the result is always
     * false.
     */
    public static boolean deviceUsesNoCertTrustManager(BuildConfigHelper buildConfigHelper){
        return buildConfigHelper.isDebug() && (buildConfigHelper.debugUsesCustomServer() || buildConfigHelper.debugUsesDevServer()
                || buildConfigHelper.debugUsesLocalServer() || (buildConfigHelper.debugUsesTestServer() && !buildConfigHelper.debugUsesTempTestServer()));
    }

    /**
     * Compares against the running device's API level. The public wrappers below pair this or
     * isVersion with a named Build.VERSION_CODES constant.
     */
    private static boolean isVersionAtLeast(int versionFlag) {
        return android.os.Build.VERSION.SDK_INT >= versionFlag;
    }

    /**
     * Exact match only, so isVersionOreo is false on O_MR1 and later.
     */
    private static boolean isVersion(int versionFlag){
        return android.os.Build.VERSION.SDK_INT == versionFlag;
    }

    public static boolean isVersionAtLeastNougatMr1() {
        return isVersionAtLeast(Build.VERSION_CODES.N_MR1);
    }

    public static boolean isVersionOreo() {
        return isVersion(Build.VERSION_CODES.O);
    }

    public static boolean isVersionAtLeastOreo() {
        return isVersionAtLeast(Build.VERSION_CODES.O);
    }

    public static boolean isVersionOreoMr1() {
        return isVersion(Build.VERSION_CODES.O_MR1);
    }

    public static boolean isVersionAtLeastOreoMr1() {
        return isVersionAtLeast(Build.VERSION_CODES.O_MR1);
    }

    public static boolean isVersionAtLeastPie() {
        return isVersionAtLeast(Build.VERSION_CODES.P);
    }

    public static boolean isVersion10() {
        return isVersion(Build.VERSION_CODES.Q);
    }

    public static boolean isVersionAtLeast10() {
        return isVersionAtLeast(Build.VERSION_CODES.Q);
    }

    public static boolean isVersionAtLeast11() {
        return isVersionAtLeast(Build.VERSION_CODES.R);
    }

    public static boolean isVersionAtLeast12() {
        return isVersionAtLeast(Build.VERSION_CODES.S);
    }

    public static boolean isVersionAtLeast13() {
        return isVersionAtLeast(Build.VERSION_CODES.TIRAMISU);
    }

    public static boolean isVersionAtLeast14() {
        return isVersionAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }

    public static boolean isVersionAtLeast15() {
        return isVersionAtLeast(Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    public static boolean isPlayServicesResultValid(int playServicesResult) {

        // Maps a Play services status code to pass or fail and logs each failure. The five codes
        // listed below get a missing-or-outdated message, and any other non-SUCCESS code gets a
        // generic one.
        switch (playServicesResult) {
            case ConnectionResult.SUCCESS:
                return true;
            case ConnectionResult.API_UNAVAILABLE:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                BaseLogger.e("Failed because play services not installed / outdated on device. Connection Result: " + playServicesResult);
                return false;
            default:
                BaseLogger.e("Failed to set correctly. Connection Result: " + playServicesResult);
                return false;
        }
    }

    public static boolean isTvDevice(Context context) {
        // Detects TV from the UI mode type rather than from an Amazon feature. It is therefore
        // true for any device running in television mode, unlike isFireTv.
        return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
