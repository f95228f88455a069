// Stand-in for Crashlytics: crashes and log lines go to android.util.Log instead of a reporting service.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Crashes are only logged, then handed to any earlier handler, while Crashlytics also stores a
 * report.
 */
public final class Crashlytics {

    private static boolean started;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e("Crashlytics", "Crash in thread " + thread.getName(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        Log.i("Crashlytics", "Started for " + context.getPackageName());
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
