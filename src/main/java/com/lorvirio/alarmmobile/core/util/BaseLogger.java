package com.lorvirio.alarmmobile.core.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Log wrapper class around Timber.
 * <p/>
 * Because each call shows up in the stacktrace, this class needs to figure out what the "tag"
 * of the call is from the calling class.
 */
public class BaseLogger {
    /**
     * These custom priorities sit above Android's Log priorities, 2 to 7, so getLevelString can
     * tell them apart. They reach Timber unchanged through Timber.log.
     */
    public static final int PII_VERBOSE = 91;
    public static final int PII_DEBUG = 92;
    public static final int PII_INFO = 93;
    public static final int PII_WARNING = 94;
    public static final int PII_ERROR = 95;


    /**
     * Index 0 is getTag, 1 is the BaseLogger method and 2 is its caller. Another wrapper layer in
     * between would tag logs with the wrong class.
     */
    protected static final int CALL_STACK_INDEX = 2;
    /**
     * Strips trailing anonymous-class suffixes such as $1 or $2$3, so "a.b.Foo$1" becomes "Foo".
     * Named inner classes keep their $Name part.
     */
    protected static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    /**
     * Verbose level logging
     *
     * @param message
     */
    public static synchronized void v(final String message) {
        // Each method sets the tag and then logs. Synchronization keeps the tag and the message of
        // one call together across threads using this class.
        Timber.tag(getTag());
        Timber.v(message);
    }

    public static synchronized void pv(final String message) {
        Timber.tag(getTag());
        Timber.log(PII_VERBOSE, message);
    }


    /**
     * Info level logging used to log general information
     *
     * @param message The string to report
     */
    public static synchronized void i(final String message) {
        Timber.tag(getTag());
        Timber.i(message);
    }

    public static synchronized void pi(final String message) {
        Timber.tag(getTag());
        Timber.log(PII_INFO, message);
    }

    /**
     * Info level logging used to log general information
     *
     * @param message   The string to report
     * @param throwable The throwable to report with (relevant exceptions, extra info, etc)
     */
    public static synchronized void i(final Throwable throwable, final String message) {
        Timber.tag(getTag());
        Timber.i(throwable, message);
    }

    public static synchronized void pi(final Throwable throwable, final String message) {
        Timber.tag(getTag());
        Timber.log(PII_INFO, throwable, message);
    }

    /**
     * Debug level logging - Anything you'd want to output while debugging should go here.
     *
     * @param message
     */
    public static synchronized void d(final String message) {
        Timber.tag(getTag());
        Timber.d(message);
    }

    public static synchronized void pd(final String message) {
        Timber.tag(getTag());
        Timber.log(PII_DEBUG, message);
    }

    /**
     * Error level logging used to log errors
     *
     * @param message The string to report
     */
    public static synchronized void e(final String message) {
        Timber.tag(getTag());
        Timber.e(message);
    }

    public static synchronized void pe(final String message) {
        Timber.tag(getTag());
        Timber.log(PII_ERROR, message);
    }

    /**
     * Error level logging used to log errors
     *
     * @param message   The string to report
     * @param throwable The throwable to report with (relevant exceptions, extra info, etc)
     */
    public static synchronized void e(final Throwable throwable, final String message) {
        Timber.tag(getTag());
        Timber.e(throwable, message);
    }

    public static synchronized void pe(final Throwable throwable, final String message) {
        Timber.tag(getTag());
        Timber.log(PII_ERROR, throwable, message);
    }

    /**
     * Warning level logging used to log warnings
     *
     * @param message The string to report
     */
    public static synchronized void w(final String message) {
        Timber.tag(getTag());
        Timber.w(message);
    }

    public static synchronized void pw(final String message) {
        Timber.tag(getTag());
        Timber.log(PII_WARNING, message);
    }

    public static synchronized void w(final Throwable throwable, final String message) {
        Timber.tag(getTag());
        Timber.w(throwable, message);
    }

    public static synchronized void pw(final Throwable throwable, final String message) {
        Timber.tag(getTag());
        Timber.log(PII_WARNING, throwable, message);
    }


    protected static synchronized String createStackElementTag(final StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);

        if ( m.find() ) {
            tag = m.replaceAll("");
        }

        return tag.substring(tag.lastIndexOf('.') + 1);
    }

    protected static synchronized String getTag() {
        StackTraceElement [] stackTrace = new Throwable().getStackTrace();

        // Fewer than three frames means there is no caller frame to read the tag from.
        if ( stackTrace.length <= CALL_STACK_INDEX ) {
            throw new IllegalStateException("Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }

        return createStackElementTag(stackTrace [CALL_STACK_INDEX]);
    }

    /**
     * Maps both Android and custom priorities to labels; unknown levels give an empty string.
     */
    public static String getLevelString(final int level){
        switch(level){
            case Log.ERROR:
                return "ERROR";
            case Log.WARN:
                return "WARN";
            case Log.INFO:
                return "INFO";
            case Log.DEBUG:
                return "DEBUG";
            case Log.VERBOSE:
                return "VERBOSE";
            case PII_VERBOSE:
                return "VERBOSE-PII";
            case PII_DEBUG:
                return "DEBUG-PII";
            case PII_INFO:
                return "INFO-PII";
            case PII_WARNING:
                return "WARNING-PII";
            case PII_ERROR:
                return "ERROR-PII";
            default:
                return "";

        }
    }

}
