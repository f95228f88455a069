package fr.mirotix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import fr.mirotix.backend.MirotixBackend;

/**
 * Runs the app as Android would against the backend stand-in: one backend per JVM, the app pointed at it
 * through its settings, and screens followed from the intents the app starts.
 */
public final class AppTestSupport {

    private static MirotixBackend backend;

    private AppTestSupport() {
    }

    /** The backend stand-in, started once; the app's settings point at it. */
    public static synchronized MirotixBackend backend() {
        if (backend == null) {
            backend = MirotixBackend.start();
            System.setProperty("mirotix.api.base.url", backend.baseUrl());
            System.setProperty("mirotix.directions.url", backend.directionsUrl());
        }
        return backend;
    }

    /** Runs the main looper until no request is under way and nothing is left to run for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            boolean busy = requestUnderWay() || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Retrofit names its HTTP thread after the path while a call runs, "Retrofit-Idle" otherwise. */
    private static boolean requestUnderWay() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("Retrofit-") && !name.equals("Retrofit-Idle")) {
                return true;
            }
        }
        return false;
    }

    /** Launches the app's launcher activity and lets its first calls answer. */
    public static Activity launch() {
        backend();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names, as the system would, and settles. */
    public static Activity start(Intent intent) {
        backend();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The next activity the app asked to start (from any screen), started; null when none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Follows the screens the app starts, one after the other, from a screen to the last one. */
    public static Activity follow(Activity from) {
        Activity current = from;
        for (Activity started = next(); started != null; started = next()) {
            current = started;
        }
        return current;
    }

    /** The texts of the visible TextViews of a screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
