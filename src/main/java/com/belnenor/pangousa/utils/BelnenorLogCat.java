/*
 * Static logging wrappers: each level method sends the message to android.util.Log, then passes
 * the same line to one synchronized writer. That writer appends the line with a timestamp to a
 * file, but only while debugging is on. The file letters match Log's own levels, with "A" standing
 * for wtf.
 */
package com.belnenor.pangousa.utils;

import android.util.Log;

import com.belnenor.pangousa.app.PangoApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs through android.util.Log. While IS_DEBUG is set, each line is also appended to
 * LOG_DEBUG_FILE in the app's files directory, which Util uploads.
 */
public class BelnenorLogCat {

    /**
     * Public and mutable so it can be switched at run time; logoutAccount in Util sets it back to
     * false.
     */
    public static boolean IS_DEBUG = false;
    public static final String LOG_DEBUG_FILE = "debugLog.txt";

    public static void v(String tag, String msg) {
        // String.valueOf logs a null message as the text "null", and the file line gets the same
        // text from concatenation.
        Log.v(tag, String.valueOf(msg));
        toFile("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        toFile("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toFile("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toFile("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toFile("E", tag, msg);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, String.valueOf(msg));
        toFile("A", tag, msg);
    }

    /**
     * Synchronized so that lines written from several threads are each appended whole, one after
     * another.
     */
    private static synchronized void toFile(String level, String tag, String msg) {
        // Before the application object is set there is no files directory, so nothing is written.
        if (!IS_DEBUG || PangoApplication.application == null)
            return;
        // The true flag opens the file in append mode, and try-with-resources closes the writer
        // after every line.
        try (FileWriter writer = new FileWriter(new File(PangoApplication.application.getFilesDir(), LOG_DEBUG_FILE), true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (Exception e) {
            // Failures go straight to Log and not through the wrappers, which would call toFile
            // again.
            Log.e("Pango", e.toString());
        }
    }
}
