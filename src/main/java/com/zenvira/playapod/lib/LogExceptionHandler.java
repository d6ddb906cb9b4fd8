/*
 * Catches exceptions that no other code handled: it logs the full stack trace through Log (logcat,
 * Crashlytics, file) and then passes the thread and exception on to the handler that was the
 * default when this instance was created.
 */
package com.zenvira.playapod.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "LogExceptionHandler";

    private final Thread.UncaughtExceptionHandler _defaultExceptionHandler;

    public LogExceptionHandler() {
        // Captured at construction, so creating this before installing it as the default keeps the
        // earlier handler as the forwarding target.
        _defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();
        pw.close();

        Log.e(TAG, "Uncaught exception: \n" + stackTrace);

        // Pass along to the default handler
        _defaultExceptionHandler.uncaughtException(t, e);
    }

}
