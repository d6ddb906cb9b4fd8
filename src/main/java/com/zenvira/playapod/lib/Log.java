/*
 * Sends each message from the level methods (v, d, i, w, e, wtf) to up to three sinks: Android
 * logcat, the Crashlytics breadcrumb log, and, when enabled, a text file that rotates once it
 * passes about 1 MB. Each level method calls logAndroid, logCrashlytics and logFile in that order,
 * and logFile formats a line with buildLogMessage and hands it to appendLog. All state is static
 * and is set once by init, which must run before any file output: until then mUseLogFile is false
 * and appendLog returns without writing. Failures in Crashlytics or in file writing are caught and
 * reported to logcat, not thrown to the caller.
 */
package com.zenvira.playapod.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class Log {

    public static final String TAG = "Log";

    /**
     * Set by init from the context and written into every file line; it stays null until init
     * runs.
     */
    private static String mAppPackageName;
    private static String mAppDataPath;
    /**
     * Guards init so only the first call takes effect; a later call with a different LogToFile
     * value is ignored.
     */
    private static boolean mInitialized = false;
    private static boolean mUseLogFile = false;

    /**
     * Logs at ASSERT priority to all three sinks; the file copy is written only when file logging
     * was enabled in init.
     */
    public static void wtf(final String tag, final String msg) {
        Log.logAndroid(android.util.Log.ASSERT,tag,msg);
        Log.logCrashlytics(android.util.Log.ASSERT,tag,msg);
        Log.logFile(android.util.Log.ASSERT,tag,msg);
    }

    /**
     * Returns silently when file logging is off, and reports to logcat when no data path was set.
     * It never throws to the caller.
     */
    private static void appendLog(String text) {
        if (!mUseLogFile) {
            return;
        }
        if (mAppDataPath == null || mAppDataPath.length() <= 0) {
            android.util.Log.e(TAG,"Failed to append log message: No data path specified");
            return;
        }

        try {
            // Only two generations are kept: log.txt is the current file and log2.txt holds the
            // one rotated before it.
            String mainFileName = mAppDataPath + File.separatorChar + "log.txt";
            String prevFileName = mAppDataPath + File.separatorChar + "log2.txt";
            File pPrevFile = new File(prevFileName);
            File pLogFile = new File(mainFileName);

            // Rotate the logs if the file is too large
            if (pLogFile.exists()) {
                // Integer division, so rotation starts only once the file reaches 1025 * 1024 =
                // 1,049,600 bytes; at 1,049,599 bytes the size is 1024 KB and nothing rotates. The
                // check runs before the write, so the file can grow past the limit by one message.
                long fileSizeInKB = pLogFile.length() / 1024;
                if (fileSizeInKB > 1024) {
                    android.util.Log.d(TAG,"Rotating logs");

                    // Any earlier log2.txt is deleted first, so its content is lost when the
                    // current file rotates.
                    if (pPrevFile.exists()) {
                        boolean deletePrevStatus = pPrevFile.delete(); // Delete old logs
                        if (!deletePrevStatus)
                            android.util.Log.e(TAG,"Failed to delete log2.txt");
                    }

                    boolean renameStatus = pLogFile.renameTo(pPrevFile); // Move current logs out of the way
                    // If the rename fails, the message is still appended to the same oversized
                    // log.txt.
                    if (!renameStatus)
                        android.util.Log.e(TAG,"Failed to rename log1.txt to log2.txt");

                }
            }

            // Opens in append mode for each message and closes it in finally, so the file is not
            // held open between calls, even when write throws.
            FileWriter writer = new FileWriter(pLogFile,true);
            try {
                writer.write(text);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG,"Error appending log message: " + e.getMessage());
        }

    }

    /**
     * Builds a line such as "E* 03-07 14:05:09.042 <pid> <tid> <package> tag<TAB>msg" plus a
     * newline, using the device's default time zone. The date has no year.
     */
    private static String buildLogMessage(int level, String tag, String msg) {
        Calendar calendar = Calendar.getInstance();

        // Calendar's Month is zero based, so adjust this
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int mili = calendar.get(Calendar.MILLISECOND);

        // Locale.US keeps the digits ASCII whatever the device locale is; %02d pads 7 to "07", and
        // %03d pads 42 ms to "042".
        String sMonth = String.format(Locale.US,"%02d",month);
        String sDay = String.format(Locale.US,"%02d",day);
        String sHour = String.format(Locale.US,"%02d",hour);
        String sMinute = String.format(Locale.US,"%02d",minute);
        String sSecond = String.format(Locale.US,"%02d",second);
        String sMili = String.format(Locale.US,"%03d",mili);

        return stringFromLogLevel(level)
            + " "
            + sMonth + "-" + sDay
            + " "
            + sHour + ":" + sMinute + ":" + sSecond + "." + sMili
            + " "
            + Process.myPid()
            + " "
            + Process.myTid()
            + " "
            + mAppPackageName
            + " "
            + tag
            + "\t"
            + msg
            + "\n";
    }

    /**
     * Like the other level methods, this runs all three sinks in sequence on the caller's thread,
     * including the file write when it is enabled.
     */
    public static void d(String tag, String message) {
        logAndroid(android.util.Log.DEBUG, tag, message);
        logCrashlytics(android.util.Log.DEBUG,tag,message);
        logFile(android.util.Log.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        logAndroid(android.util.Log.ERROR, tag, message);
        logCrashlytics(android.util.Log.ERROR,tag,message);
        logFile(android.util.Log.ERROR, tag, message);
    }
    /**
     * Stays null unless init ran with file logging enabled.
     */
    public static String getLogPath() {
        return mAppDataPath;
    }

    public static void i(String tag, String message) {
        logAndroid(android.util.Log.INFO, tag, message);
        logCrashlytics(android.util.Log.INFO,tag,message);
        logFile(android.util.Log.INFO, tag, message);
    }

    /**
     * Only the first call has any effect. The data directory is resolved and created only when
     * LogToFile is true.
     */
    public static void init(Context ctx, boolean LogToFile) {
        if (mInitialized) {
            return;
        }

        mUseLogFile = LogToFile;

        mAppPackageName = ctx.getPackageName();

        if (mUseLogFile) {

            // Setup the data path if it doesn't already exist
            mAppDataPath = Utils.getDataDirWithFile(ctx,"shared",null);
            File data = new File(mAppDataPath);

            if (!data.exists())
            {
                // A failed mkdirs is only logged; later appends then fail inside FileWriter and
                // are reported to logcat.
                if (!data.mkdirs()) {
                    android.util.Log.e(TAG,"Failed to create logging directory: " + data.getAbsolutePath());
                }
            }

        }



        // Set even when directory creation failed, so init never retries.
        mInitialized = true;
    }

    private static void logAndroid(int level, String tag, String msg) {
        android.util.Log.println(level, tag,msg);
    }


    /**
     * Empty or null tag and title fall back to defaults. Each bundle entry becomes its own debug
     * line "key : value", in keySet iteration order, and a null bundle logs "(null)".
     */
    public static void logBundle(String tag, String title, Bundle bundle) {
        if (tag == null || tag.length() == 0) {
            tag = TAG;
        }
        if (title == null || title.length() == 0) {
            title = "Bundle: ";
        }

        d(tag,title);

        if (bundle != null) {
            // we have custom data
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object keyValue = bundle.get(key);
                String keyMessage = key + " : " + keyValue;
                d(tag,keyMessage);
            }
        } else {
            d(tag,"(null)");
        }
    }

    private static void logCrashlytics(String string) {
        try {
            FirebaseCrashlytics.getInstance().log(string);
        } catch (Exception e) {
            // Try to log locally if something went wrong with firebase
            logAndroid(android.util.Log.ERROR,"Crashlytics",string);
        }
    }

    private static void logCrashlytics(int level, String tag, String msg) {
        try {
            // Prefixes the numeric priority, so an ERROR (6) message from tag "Player" becomes "6
            // Player msg".
            String combinedMessage = String.format(Locale.US,"%d %s %s",level,tag,msg);
            FirebaseCrashlytics.getInstance().log(combinedMessage);
        } catch (Exception e) {
            // If Crashlytics throws, the message goes to logcat again under its original level and
            // tag.
            logAndroid(level,tag,msg);
        }
    }

    /**
     * Records the throwable as a non-fatal exception. If Firebase throws, its stack trace goes to
     * logcat instead.
     */
    private static void logCrashlytics(Throwable throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception e) {
            logAndroid(android.util.Log.ERROR, "Crashlytics", android.util.Log.getStackTraceString(throwable));
        }
    }

    // Log message, along with the exception message.
    public static void logException(String tag, String message, Exception exception) {
        // A null exception logs nothing at all, not even the message.
        if (exception != null) {
            Log.logCrashlytics(exception);

            String exceptionMessage = exception.getMessage();
            // When the exception has a message, it is appended as "message: cause"; otherwise the
            // whole stack trace is appended so the cause is still visible.
            if (exceptionMessage != null && exceptionMessage.length() > 0) {
                message = message + ": " + exceptionMessage;
                Log.e(tag, message);
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                String stackTrace = sw.toString();
                pw.close();
                String logMessage = message + ": Unknown cause, printing stack trace. \n" + stackTrace;
                Log.e(tag, logMessage);
            }
        }
    }

    public static void logFile(int level, String tag, String msg) {
        logFile(level, tag, msg, null);
    }

    /**
     * Only the throwable's getMessage() text is added on its own line, not its stack trace; a
     * throwable without a message adds "null".
     */
    public static void logFile(int level, String tag, String msg, Throwable tr) {
        String logMessage = buildLogMessage(level,tag,msg);

        if (tr != null) {
            logMessage += "\n" +  tr.getMessage() + "\n";
        }

        appendLog(logMessage);
    }

    /**
     * WARN, ERROR and ASSERT carry an asterisk so they stand out in the file. An unknown level
     * falls back to its number, so 42 becomes "42".
     */
    private static String stringFromLogLevel(int level) {
        String message = String.valueOf(level);
        switch (level) {
            case android.util.Log.VERBOSE: message = "V"; break;
            case android.util.Log.DEBUG: message = "D"; break;
            case android.util.Log.WARN: message = "W*"; break;
            case android.util.Log.INFO: message = "I"; break;
            case android.util.Log.ERROR: message = "E*"; break;
            case android.util.Log.ASSERT: message = "A*"; break;
        }
        return message;
    }

    public static void v(String tag, String message) {
        logAndroid(android.util.Log.VERBOSE, tag, message);
        logCrashlytics(android.util.Log.VERBOSE,tag,message);
        logFile(android.util.Log.VERBOSE, tag, message);
    }

    public static void w(String tag, String message) {
        logAndroid(android.util.Log.WARN, tag, message);
        logCrashlytics(android.util.Log.WARN,tag,message);
        logFile(android.util.Log.WARN, tag, message);
    }

    /**
     * Besides the breadcrumb, this records the throwable in Crashlytics and adds its message to
     * the file line; the logcat line shows only the message text.
     */
    public static void e(String tag, String message, Throwable throwable) {
        logAndroid(android.util.Log.ERROR, tag, message);
        logCrashlytics(android.util.Log.ERROR, tag, message);
        logCrashlytics(throwable);
        logFile(android.util.Log.ERROR, tag, message, throwable);
    }

}
