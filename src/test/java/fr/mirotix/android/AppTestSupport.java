package fr.mirotix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.mirotix.backend.MirotixBackend;

/**
 * Runs the app as Android would against the backend stand-in: one backend per JVM, the app pointed at it
 * through its settings, and screens followed from the intents the app starts.
 */
public final class AppTestSupport {

    private static MirotixBackend backend;

    private static int accounts;

    private static Application application;

    private static final OkHttpClient HTTP = new OkHttpClient();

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

    /**
     * A call to the backend stand-in as another party would make it (the other side of a job): JSON body or
     * null, auth headers when login is not null. Throws with the status and body on a non-2xx answer.
     */
    public static JsonObject api(String method, String path, String login, String token, String json) {
        Request.Builder request = new Request.Builder().url(backend().baseUrl() + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json));
        if (login != null) {
            request.header("X-Auth-Login", login).header("X-Auth-Token", token);
        }
        try {
            Response response = HTTP.newCall(request.build()).execute();
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(method + " " + path + ": " + response.code() + " " + body);
            }
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new account of the profile ("client" confirmed with its code, "driver" validated): {email, token}. */
    public static String[] newAccount(String profile) {
        String email = profile + (++accounts) + "-" + System.nanoTime() + "@mirotix.test";
        JsonObject user = api("POST", "/" + profile + "/registration", null, null,
                "{\"email\":\"" + email + "\",\"first_name\":\"Jean\",\"last_name\":\"Martin\","
                        + "\"phone\":\"0600000" + String.format("%03d", accounts % 1000) + "\",\"apc\":\"AP-" + accounts + "\","
                        + "\"birth_date\":\"01-02-1980\",\"password\":\"secret\",\"confirm_password\":\"secret\"}");
        String token = user.get("authentication_token").getAsString();
        if (profile.equals("client")) {
            api("POST", "/client/registration/confirmation", email, token,
                    "{\"confirmation_token\":\"" + backend().confirmationCode(email) + "\"}");
        } else {
            backend().validateDriver(email);
        }
        return new String[] {email, token};
    }

    /** Stores credentials as LoginActivity does after a successful login. */
    public static void signIn(String profile, String[] account) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE).edit()
                .putString("X-Auth-Login", account[0])
                .putString("X-Auth-Token", account[1])
                .putString("X-Auth-Profile", profile)
                .commit();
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

    /** Settles until the condition holds; fails after 90 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out");
            }
            settle();
        }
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
        freshProcess();
        // The raw sounds play as on a device (Robolectric's MediaPlayer.create needs to know a source).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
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

    /**
     * Each test is a new run of the app: the receivers that the screens of an earlier test registered with the
     * support library's LocalBroadcastManager (a static of the JVM, not reset by Robolectric) go with that run.
     */
    private static void freshProcess() {
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        application = RuntimeEnvironment.getApplication();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** Lets the app's clock run (its delayed polls and timers on the main looper), then settles. */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Whether the screen's notification sound (the player it keeps in its field mp) was started. */
    public static boolean soundStarted(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("mp");
            field.setAccessible(true);
            ShadowMediaPlayer.State state = shadowOf((MediaPlayer) field.get(activity)).getState();
            return state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a TextView of the screen shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest popup (WebServiceErrorHandler shows it as a full-screen toast). */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.popup_text)).getText().toString();
    }

    /** The first view of the screen whose text contains this one (case aside). */
    public static View byText(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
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
