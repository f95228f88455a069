/*
 * Robolectric tests that drive the app against a backend fixture, which logs each GCM push it
 * would send, and then replay those pushes through the app's GCM broadcast receiver and
 * GcmIntentService. Before each push, deliver fakes which activity tops the running task. With an
 * app screen on top, the tests check the popup, the chat dialog or the next started activity. With
 * the launcher on top, they check the single posted notification: its id, title, text, sound and
 * the activity its content intent opens. Helpers create drivers, orders, ride steps and payments
 * through api calls, and every test that creates a driver ends by withdrawing its availability.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.api;
import static fr.mirotix.android.AppTestSupport.backend;
import static fr.mirotix.android.AppTestSupport.follow;
import static fr.mirotix.android.AppTestSupport.launch;
import static fr.mirotix.android.AppTestSupport.newAccount;
import static fr.mirotix.android.AppTestSupport.settle;
import static fr.mirotix.android.AppTestSupport.signIn;
import static fr.mirotix.android.AppTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.GcmIntentService;
import fr.mirotix.backend.MirotixBackend.Push;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    /**
     * Flattened launcher component; it contains "/", so deliver uses it unchanged and the top task
     * lies outside the app, which sends pushes down the notification path.
     */
    private static final String HOME = "com.android.launcher3/.Launcher";

    /** Client ride steps: status, then the title and start of the text its popup and notification show. */
    private static final String[] STEPS = {"started", "Votre commande a été acceptée !", "Un Mirotix Driver se rend",
        "waiting", "Votre chauffeur est arrivé !", "Rejoignez-le", "running", "Bienvenue à bord !", "La course Mirotix débute.",
        "arrived", "Vous êtes arrivé !", "Votre chauffeur renseigne le prix"};

    /**
     * Robolectric's application, whose shadowed system services (location, activity, notification)
     * the helpers configure and inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersWithGcmAtFirstStartOnly() {
        launch();
        SharedPreferences prefs = app.getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
        // Registration finishes asynchronously, so this polls for up to 10 seconds, calling settle
        // between checks, until the backend holds a device carrying the stored registration id.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && devices(prefs.getString("registration_id", "")) == 0; ) {
            settle();
        }
        String id = prefs.getString("registration_id", "");
        assertFalse(id.isEmpty());
        // Exactly one backend device record must carry the id, and devices also checks that its
        // registration type is android.
        assertEquals(1, devices(id));
        // A second launch must not register again, so the count stays at 1.
        launch();
        settle();
        assertEquals(1, devices(id));
    }

    @Test
    public void driverPushesInFrontReachTheListeningScreens() {
        // Each test puts its driver and orders at its own latitude; driverAt also makes that
        // latitude the device's last GPS fix.
        String[] d = driverAt(40.5), c = newAccount("client");
        signIn("driver", d);
        assertEquals(DriverMainActivity.class, follow(launch()).getClass());
        String key = order(c, 40.5);
        // With the driver's main screen on top, the offer push must open DriverOrderSentActivity
        // carrying the same order key.
        deliver(push(d, "pn_order_sent"), DriverMainActivity.class);
        Activity offer = next(DriverOrderSentActivity.class);
        assertEquals(key, ((Order) offer.getIntent().getSerializableExtra("order")).key);
        // Accepting the offer moves the driver on to the started-order screen, which then listens
        // for the client's cancel push.
        offer.findViewById(R.id.available_button).performClick();
        settle();
        next(DriverOrderStartedActivity.class);
        api("DELETE", "/orders/" + key, c[0], c[1], null);
        deliver(push(d, "pn_order_canceled"), DriverOrderStartedActivity.class);
        next(DriverMainActivity.class);
        assertTrue(popup().contains("Le client vient d’annuler la commande."));

        key = order(c, 40.5);
        // The ride runs to owed before relaunch, so launching lands the driver on the
        // wait-for-payment screen.
        ride(d, key, "started", "waiting", "running", "arrived", "owed");
        Activity waiting = follow(launch());
        assertEquals(DriverPleaseWaitPaymentActivity.class, waiting.getClass());
        pay(c, key, "paypal");
        deliver(push(d, "pn_order_terminated_paypal"), DriverPleaseWaitPaymentActivity.class);
        // The PayPal push must finish the waiting screen and open the payment-accepted screen with
        // its popup.
        assertTrue(waiting.isFinishing());
        next(OrderDriverPaymentAcceptedActivity.class);
        assertEquals("Votre client vient d'effectuer le paiement via PayPal.", popup());
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void offerPushArrivingAfterTheOfferWasDeclinedLeavesTheDriverHome() {
        String[] d = driverAt(39.5), c = newAccount("client");
        signIn("driver", d);
        assertEquals(DriverMainActivity.class, follow(launch()).getClass());
        String key = order(c, 39.5);
        // The driver declines before the offer push is replayed, so the push must start no
        // activity at all.
        api("DELETE", "/orders/" + key + "/ride", d[0], d[1], null);
        deliver(push(d, "pn_order_sent"), DriverMainActivity.class);
        assertNull(AppTestSupport.next());
        api("DELETE", "/orders/" + key, c[0], c[1], null);
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void clientPushesInFrontReachTheListeningScreens() {
        String[] d = driverAt(42.5), c = newAccount("client");
        String key = order(c, 42.5);
        signIn("client", c);
        assertEquals(ClientOrderWorkflowActivity.class, follow(launch()).getClass());
        // STEPS holds triples, so i advances by 3; for example i = 3 gives status "waiting", a
        // popup starting "Votre chauffeur est arrivé !" and containing "Rejoignez-le".
        for (int i = 0; i < STEPS.length; i += 3) {
            ride(d, key, STEPS[i]);
            deliver(push(c, "pn_order_" + STEPS[i]), ClientOrderWorkflowActivity.class);
            // The popup text doubles as the failure message.
            assertTrue(popup(), popup().startsWith(STEPS[i + 1]) && popup().contains(STEPS[i + 2]));
        }
        ride(d, key, "owed");
        deliver(push(c, "pn_order_owed"), ClientOrderWorkflowActivity.class);
        // The owed push opens the payment choice; picking cash leads to the client's waiting
        // screen.
        Activity choose = next(ChoosePaymentModeActivity.class);
        choose.findViewById(R.id.cash_button).performClick();
        Activity waiting = next(ClientPleaseWaitPaymentActivity.class);
        // For cash, the driver records the payment, and the terminated push must then finish both
        // the choice and waiting screens.
        pay(d, key, "cash");
        deliver(push(c, "pn_order_terminated"), ClientPleaseWaitPaymentActivity.class);
        assertTrue(choose.isFinishing());
        assertTrue(waiting.isFinishing());
        Order paid = (Order) next(OrderClientAfterPaymentActivity.class).getIntent().getSerializableExtra("order");
        assertEquals("terminated", paid.status);
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void refusedPushInFrontTakesTheClientHome() {
        String[] d = driverAt(43.5), c = newAccount("client");
        String key = order(c, 43.5);
        // The ride is started before sign-in so that launch follows to the order workflow screen.
        ride(d, key, "started");
        signIn("client", c);
        assertEquals(ClientOrderWorkflowActivity.class, follow(launch()).getClass());
        // The driver drops the ride, so the refused push must take the client to the main screen
        // with a popup.
        api("DELETE", "/orders/" + key + "/ride", d[0], d[1], null);
        deliver(push(c, "pn_order_refused"), ClientOrderWorkflowActivity.class);
        next(ClientMainActivity.class);
        assertTrue(popup().contains("Le chauffeur vient d’annuler la commande."));
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void chatPushesInFrontShowTheDialogAndReachTheChats() {
        String[] d = driverAt(44.5), c = newAccount("client");
        String key = order(c, 44.5);
        ride(d, key, "started");
        signIn("client", c);
        follow(launch());
        // Driver-authored message ("author" false); its push alert carries the message text, which
        // push matches in quotes.
        api("POST", "/orders/" + key + "/messages", d[0], d[1], "{\"content\":\"Je suis en route\",\"author\":false}");
        deliver(push(c, "Je suis en route"), ClientOrderWorkflowActivity.class);
        // Receiving a chat push sets the new_message flag in the messages preferences.
        assertTrue(app.getSharedPreferences("mirotix_messages_preferences", Context.MODE_PRIVATE).getBoolean("new_message", false));
        Activity chat = answer("Je suis en route", OrderChatActivity.class);
        api("POST", "/orders/" + key + "/messages", d[0], d[1], "{\"content\":\"Je suis devant\",\"author\":false}");
        // The dialog is captured before the second push; with the chat screen on top, no new
        // dialog may appear, and the message must be listed in the chat instead.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        deliver(push(c, "Je suis devant"), OrderChatActivity.class);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(visibleTexts(chat).toString(), visibleTexts(chat).contains("Je suis devant"));

        // A support reply follows the same path, but its dialog leads to ServiceChatActivity.
        backend().supportReply("client", c[0], "Bonjour");
        deliver(push(c, "Bonjour"), OrderChatActivity.class);
        chat = answer("Bonjour", ServiceChatActivity.class);
        backend().supportReply("client", c[0], "Une question ?");
        shown = ShadowAlertDialog.getLatestAlertDialog();
        deliver(push(c, "Une question ?"), ServiceChatActivity.class);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(visibleTexts(chat).toString(), visibleTexts(chat).contains("Une question ?"));
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void rideAndChatPushesInBackgroundNotifyWhileTheOrderStillMatches() {
        String[] d = driverAt(45.5), c = newAccount("client");
        signIn("client", c);
        String key = order(c, 45.5);
        // Notification ids are fixed per push kind, for example 1 for a new offer.
        notified(push(d, "pn_order_sent"), 1, "Hello !", "Voici une nouvelle demande de course !", "pn_new_order",
                DriverOrderSentActivity.class);
        for (int i = 0; i < STEPS.length; i += 3) {
            ride(d, key, STEPS[i]);
            // Step notifications use ids 11 + i / 3, so started, waiting, running and arrived get
            // 11, 12, 13 and 14, each with sound resource "pn_driver_" plus the status.
            notified(push(c, "pn_order_" + STEPS[i]), 11 + i / 3, STEPS[i + 1], STEPS[i + 2], "pn_driver_" + STEPS[i],
                    ClientOrderWorkflowActivity.class);
        }
        ride(d, key, "owed");
        notified(push(c, "pn_order_owed"), 2, "Paiement", "Vous pouvez payer votre commande", "pn_order_owed",
                ChoosePaymentModeActivity.class);
        api("POST", "/orders/" + key + "/messages", d[0], d[1], "{\"content\":\"Merci\",\"author\":false}");
        // Order chat messages post id 10, with the system default notification sound URI.
        notified(push(c, "Merci"), 10, "Nouveau message", "Merci", "content://settings/system/notification_sound",
                OrderChatActivity.class);
        pay(c, key, "paypal");
        notified(push(d, "pn_order_terminated_paypal"), 5, "Merci !", "Votre client vient d'effectuer le paiement via PayPal.",
                "pn_order_paid_paypal", OrderDriverPaymentAcceptedActivity.class);
        // After payment the order has moved past these statuses, so replaying the earlier step
        // pushes must post no notification.
        for (String step : new String[] {"started", "waiting", "running", "arrived", "owed"}) {
            assertNull(step, background(push(c, "pn_order_" + step)));
        }
        backend().supportReply("client", c[0], "Bonjour");
        // A support reply posts id 9 with no sound, which notified compares as the string "null".
        notified(push(c, "Bonjour"), 9, "Nouveau message", "Bonjour", "null", ServiceChatActivity.class);
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void endPushesInBackgroundNotifyTheirScreens() {
        String[] d = driverAt(46.5), c = newAccount("client");
        String key = order(c, 46.5);
        ride(d, key, "started", "waiting", "running", "arrived", "owed");
        // For cash the driver records the payment, so the client receives the terminated push (id
        // 3).
        pay(d, key, "cash");
        notified(push(c, "pn_order_terminated"), 3, "Merci !", "Votre paiement est bien validé. N'hésitez pas à évaluer cette "
                + "course pour que nous puissions perfectionner notre service. A très vite !", "pn_order_terminated",
                OrderClientAfterPaymentActivity.class);
        key = order(c, 46.5);
        ride(d, key, "started", "waiting", "running", "arrived", "owed");
        pay(c, key, "credit_card");
        notified(push(d, "pn_order_terminated_credit_card"), 4, "Merci !", "Votre client vient d'effectuer le paiement en carte bleu.",
                "pn_order_paid_credit_card", OrderDriverPaymentAcceptedActivity.class);
        // The client buys 1500 in credits by card before paying the next order with credits (id
        // 6).
        api("POST", "/client/credits", c[0], c[1], "{\"mode\":\"credit_card\",\"amount\":1500,\"credit_card\":"
                + "{\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\"}}");
        key = order(c, 46.5);
        ride(d, key, "started", "waiting", "running", "arrived", "owed");
        pay(c, key, "credits");
        notified(push(d, "pn_order_terminated_credits"), 6, "Merci !",
                "Votre client vient d'effectuer le paiement en utilisant les crédit Mirotix.", "pn_order_paid_credits",
                OrderDriverPaymentAcceptedActivity.class);
        key = order(c, 46.5);
        ride(d, key, "started");
        // The client cancels an accepted order, and the driver's notification (id 7) leads to the
        // driver main screen.
        api("DELETE", "/orders/" + key, c[0], c[1], null);
        notified(push(d, "pn_order_canceled"), 7, "Ooops…!", "Le client vient d’annuler la commande.", "pn_canceled_order",
                DriverMainActivity.class);
        key = order(c, 46.5);
        ride(d, key, "started");
        // The driver drops an accepted order, and the client's notification (id 8) leads to the
        // client main screen.
        api("DELETE", "/orders/" + key + "/ride", d[0], d[1], null);
        notified(push(c, "pn_order_refused"), 8, "Ooops…!", "Le chauffeur vient d’annuler la commande. Lancez une nouvelle "
                + "demande depuis la page Commande.", "pn_refused_order", ClientMainActivity.class);
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    /**
     * Counts the backend device records whose registration id equals id, asserting that each
     * matching record is an android registration.
     */
    private int devices(String id) {
        int n = 0;
        for (JsonObject d : backend().devices()) {
            if (id.equals(d.get("registration_id").getAsString())) {
                assertEquals("android", d.get("registration_type").getAsString());
                n++;
            }
        }
        return n;
    }

    /** An available driver there, and the device's last fix there too. */
    private String[] driverAt(double lat) {
        // The fix is set as the GPS provider's last known location so the app sees the device at
        // the same place as the driver's posted position.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(60.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Index 0 of the returned credentials is the login, which push matches against each logged
        // push.
        String[] d = newAccount("driver");
        api("POST", "/driver/positions", d[0], d[1], "{\"type\":\"position\",\"location\":" + place(lat) + "}");
        api("POST", "/driver/availability", d[0], d[1], null);
        return d;
    }

    /**
     * Location JSON with a fixed address at the given latitude and longitude 60.0, matching the
     * fix set by driverAt.
     */
    private static String place(double lat) {
        return "{\"address\":{\"street\":\"1 rue de la Gare\",\"city\":\"Paris\"},\"position\":{\"latitude\":" + lat + ",\"longitude\":60.0}}";
    }

    /**
     * Creates an order starting at place(lat) under the client's credentials and returns the key
     * from the response.
     */
    private static String order(String[] c, double lat) {
        return api("POST", "/orders", c[0], c[1], "{\"start\":{\"type\":\"position\",\"location\":" + place(lat) + "}}")
                .get("key").getAsString();
    }

    /** The driver's side moves the order on: started (accept), waiting, running, arrived, owed (price 15 €). */
    private static void ride(String[] d, String key, String... steps) {
        // Steps are applied in the order given, and each one is a separate call on the driver's
        // credentials.
        for (String step : steps) {
            if ("started".equals(step)) {
                api("POST", "/orders/" + key + "/ride", d[0], d[1], null);
            } else if ("owed".equals(step)) {
                api("POST", "/orders/" + key + "/price", d[0], d[1], "{\"price\":1500}");
            } else {
                api("PATCH", "/orders/" + key + "/ride", d[0], d[1], "{\"status\":\"" + step + "\"}");
            }
        }
    }

    /**
     * The payer differs by mode: the client for paypal, credit_card and credits, and the driver
     * for cash. The amount of 1500 matches the price that ride sets at owed.
     */
    private static void pay(String[] who, String key, String mode) {
        api("POST", "/orders/" + key + "/payment", who[0], who[1], "{\"mode\":\"" + mode + "\",\"amount\":1500,"
                + "\"transaction_id\":\"PAY-" + key + "\",\"credit_card\":{\"number\":\"4111111111111111\",\"month\":\"12\","
                + "\"year\":\"2030\",\"cvv\":\"123\"}}");
    }

    /** The latest push the backend logged for a user with that loc-key. */
    private static Push push(String[] user, String locKey) {
        List<Push> pushes = backend().pushes();
        // Scans from the newest push backwards, so the latest match wins. Matching the quoted key
        // means "pn_order_terminated" does not match an alert that only holds
        // "pn_order_terminated_paypal". Fails when no push matches.
        for (int i = pushes.size() - 1; i >= 0; i--) {
            Push p = pushes.get(i);
            if (p.login.equals(user[0]) && p.alert.contains("\"" + locKey + "\"")) {
                return p;
            }
        }
        throw new AssertionError("no push " + locKey + " for " + user[0]);
    }

    /** Plays GCM: the running-tasks answer (top activity), the broadcast to the receiver, the service it starts. */
    private void deliver(Push p, String top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A name without "/" is a simple class name, expanded to the app package plus "/." plus
        // that name.
        task.topActivity = ComponentName.unflattenFromString(top.contains("/") ? top : app.getPackageName() + "/." + top);
        // The faked running-task list makes the given component the top activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Drains services recorded earlier so that the next one read is the service this broadcast
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        // Imitates a GCM message: the RECEIVE action with the app package as category and the
        // push's alert and other fields as extras.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("alert", p.alert).putExtra("other", p.other), null);
        // Idling the main looper runs the receiver, which must start GcmIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and runs its start command itself.
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create()
                .startCommand(0, 1);
        // Waits for up to 10 seconds until the service stops itself; the loop ends at the deadline
        // without failing, and the final settle runs UI work the service posted.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            settle();
        }
        settle();
    }

    /**
     * Convenience overload for an app activity, passed by simple name.
     */
    private void deliver(Push p, Class<? extends Activity> top) {
        deliver(p, top.getSimpleName());
    }

    /**
     * Returns the text of the most recently shown dialog that has a popup_text view, failing when
     * none exists.
     */
    private static String popup() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView text = shown.get(i).findViewById(R.id.popup_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        throw new AssertionError("no popup");
    }

    /**
     * Wraps AppTestSupport.next, failing with the expected class name when it yields null and
     * checking the screen's exact class.
     */
    private static Activity next(Class<? extends Activity> expected) {
        Activity screen = AppTestSupport.next();
        assertNotNull(expected.getSimpleName(), screen);
        assertEquals(expected, screen.getClass());
        return screen;
    }

    /** The chat dialog shows the message; its "Messages" button opens the chat, which lists it. */
    private Activity answer(String message, Class<? extends Activity> chat) {
        // The latest alert dialog must be showing, titled "Nouveau message" and holding the
        // message text; its negative button opens the chat.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nouveau message", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Activity screen = next(chat);
        assertTrue(visibleTexts(screen).toString(), visibleTexts(screen).contains(message));
        return screen;
    }

    /**
     * Clears all notifications first so that only this push's notification is counted, then
     * delivers with the launcher on top. At most one may be posted; returns null when none is.
     */
    private Notification background(Push p) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        deliver(p, HOME);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }

    private void notified(Push p, int id, String title, String text, String sound, Class<? extends Activity> screen) {
        Notification n = background(p);
        assertNotNull(p.alert, n);
        // The notification posted under the given id must be this same object, which pins the id
        // each push kind uses.
        assertSame(n, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id));
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(text));
        Uri uri = n.sound;
        // A sound URI from the android.resource scheme is turned into its resource entry name by
        // parsing its last path segment as the resource id; any other URI compares as its string
        // form, and a missing sound compares as "null".
        assertEquals(sound, uri == null || !"android.resource".equals(uri.getScheme()) ? String.valueOf(uri)
                : app.getResources().getResourceEntryName(Integer.parseInt(uri.getLastPathSegment())));
        // The content intent may hold a stack of intents; the last one is the screen that opens,
        // so its class is checked.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(screen.getName(), intents[intents.length - 1].getComponent().getClassName());
    }
}
