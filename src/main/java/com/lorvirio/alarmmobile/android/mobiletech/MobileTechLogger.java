/*
 * Sends the app's log calls to Timber, tagging each message with getTag from BaseLogger, and
 * offers a helper that appends timestamped lines to a file on external storage. r and e are
 * synchronized, so setting the tag and logging the message always run as a pair.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.os.Environment;

import com.lorvirio.alarmmobile.core.util.BaseLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class MobileTechLogger extends BaseLogger {

    public synchronized static void init() {
    }

    private static class DebugTree extends Timber.DebugTree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Each message is handed to storeDebugNotification as level, tag and message joined by
            // spaces, then logged as usual.
            MobileTechLogger.storeDebugNotification(getLevelString(priority) + " " + tag + " " + message);
            super.log(priority, tag, message, t);
        }
    }

    public static void storeDebugNotification(String s) {
    }

    public synchronized static void r(String errorMessage) {
        // The tag set here applies only to the next Timber log call on this thread, so it must
        // come directly before the log.
        Timber.tag(getTag());
        Timber.e(errorMessage);
    }

    public synchronized static void e(String exceptionMessage, Exception ex) {
        Timber.tag(getTag());
        Timber.e(ex, exceptionMessage);
    }

    protected static void writeToFile(String lineToWrite, String fileName)
    {
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timeStampWithSpace = dt1.format(now) + " ";

        // Append the line to a file on external storage
        try
        {
                final String wholeFileName = Environment.getExternalStorageDirectory() + "/" + fileName;
                Boolean append = true;
                // Append mode keeps earlier entries; if opening or writing fails, the IOException
                // is printed and the line is lost.
                PrintWriter out = new PrintWriter(new FileWriter(wholeFileName, append));
                // Each entry is the timestamp and a space, then the line, then two CRLF pairs,
                // which leaves a blank line between entries.
                out.print(timeStampWithSpace + lineToWrite + "\r\n\r\n");
                out.flush();
                out.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
