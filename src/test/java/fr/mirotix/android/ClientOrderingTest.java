/*
 * Drives the client's ordering path under Robolectric: the map home with its markers and
 * closest-driver banner, picking a departure, confirming with an optional arrival, the countdown,
 * cancelling, expiry with no driver, and a ride followed to payment or to the driver's refusal.
 * Each test signs in a fresh client, usually stores a GPS position through clientHome, and seeds
 * favorites, drivers and orders through api, each test at its own latitude. Streets are built from
 * the latitude with three decimals, so 41.499 gives "41.499 Rue Nord", which lets assertions tell
 * the favorite, the driver and the current position apart. Tests advance main-looper time with
 * idle or step before checking screens for backend changes.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.text;
import static fr.mirotix.android.AppTestSupport.idle;
import static fr.mirotix.android.AppTestSupport.api;
import static fr.mirotix.android.AppTestSupport.backend;
import static fr.mirotix.android.AppTestSupport.follow;
import static fr.mirotix.android.AppTestSupport.launch;
import static fr.mirotix.android.AppTestSupport.newAccount;
import static fr.mirotix.android.AppTestSupport.next;
import static fr.mirotix.android.AppTestSupport.settle;
import static fr.mirotix.android.AppTestSupport.signIn;
import static fr.mirotix.android.AppTestSupport.soundStarted;
import static fr.mirotix.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fr.mirotix.android.domain.Order;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.class)
public class ClientOrderingTest {

    @Test
    public void mapAroundClientShowsSurroundingsAddressBannerAndPolls() {
        String[] client = newAccount("client");
        // The favorite lies 0.001° south and the driver 0.001° north of the client's position at
        // 40.5.
        favorite(client, 40.499);
        String[] driver = driverAt(40.501);
        Activity home = clientHome(client, 40.5);
        GoogleMap map = map(home);
        // Two markers: the favorite and the driver.
        assertEquals(2, map.getMarkers().size());
        assertEquals("40.500 Rue Nord, 20000 Lezhe", text(home, R.id.address_line));
        assertEquals(View.VISIBLE, home.findViewById(R.id.closest_driver_layout).getVisibility());
        // 0.001° of latitude is about 111 m, the driver's distance from the client, both at
        // longitude 20.
        assertEquals("Jean (111 m)", text(home, R.id.closest_driver_first_line));
        ListView list = drawerList(home);
        assertEquals(2, list.getAdapter().getCount());

        home.findViewById(R.id.map_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Switching favorites off in the settings dialog and confirming leaves only the driver's
        // marker.
        settings.findViewById(R.id.favorite_switch).performClick();
        settings.findViewById(R.id.dialogButtonOK).performClick();
        settle();
        assertEquals(1, map.getMarkers().size());

        api("DELETE", "/driver/availability", driver[0], driver[1], null);
        // After the driver leaves, 20 s of looper time pass so the map's refresh can drop its
        // marker.
        idle(20);
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void driverMarkerBannerAndRowOpenDepartureChoiceWhoseRowsConfirm() {
        String[] client = newAccount("client");
        favorite(client, 41.499);
        String[] driver = driverAt(41.501);
        Activity home = clientHome(client, 41.5);
        // Clicking the driver's marker opens the departure choice, not the confirmation.
        map(home).clickMarker(markerAt(map(home), 41.501));
        Activity departure = next();
        assertEquals(ClientOrderChooseDepartureAddressActivity.class, departure.getClass());
        // The current and map rows show the client's street, and the favorite row shows the
        // favorite's street.
        assertEquals("41.500 Rue Nord, 20000 Lezhe", text(departure, R.id.current_location_address));
        assertEquals("41.500 Rue Nord, 20000 Lezhe", text(departure, R.id.map_location_address));
        assertEquals("41.499 Rue Nord, 20000 Lezhe", text(departure, R.id.favorite_location_address));

        // The closest-driver picto and drawer row 0 open the same departure screen; nextIntent
        // reads those starts without launching them.
        home.findViewById(R.id.closest_driver_picto).performClick();
        assertEquals(ClientOrderChooseDepartureAddressActivity.class.getName(), nextIntent().getComponent().getClassName());
        ListView list = drawerList(home);
        list.performItemClick(null, 0, 0);
        Intent row = nextIntent();
        assertEquals(ClientOrderChooseDepartureAddressActivity.class.getName(), row.getComponent().getClassName());

        // The favorite row goes to confirmation only as an intent; start launches it so its
        // confirm button can be pressed.
        departure.findViewById(R.id.favorite_location_layout).performClick();
        Intent confirm = nextIntent();
        assertEquals(ClientOrderConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
        Activity confirmation = start(confirm);
        assertEquals("41.499 Rue Nord, 20000 Lezhe", text(confirmation, R.id.address_view));
        confirmation.findViewById(R.id.confirm_button).performClick();
        settle();
        Intent sent = nextIntent();
        assertEquals(ClientOrderSentActivity.class.getName(), sent.getComponent().getClassName());
        JsonObject order = backend().order(((Order) sent.getSerializableExtra("order")).key);
        // With a driver available the order is sent, and it has no finish since no arrival was
        // entered.
        assertEquals("sent", order.get("status").getAsString());
        assertEquals("41.499 Rue Nord", street(order, "start"));
        assertTrue(order.get("finish").isJsonNull());
        // Returning the confirmation's cancelled result to the departure screen makes it finish
        // too.
        shadowOf(departure).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertTrue(departure.isFinishing());
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void placeMarkerRowAndCrosshairOpenConfirmation() {
        String[] client = newAccount("client");
        favorite(client, 42.499);
        Activity home = clientHome(client, 42.5);
        // The crosshair confirms from the client's own position, while drawer row 0 and the
        // favorite's marker each confirm from the favorite.
        home.findViewById(R.id.map_viseur).performClick();
        assertEquals("42.500 Rue Nord, 20000 Lezhe", text(next(), R.id.address_view));
        drawerList(home).performItemClick(null, 0, 0);
        assertEquals("42.499 Rue Nord, 20000 Lezhe", text(next(), R.id.address_view));
        map(home).clickMarker(markerAt(map(home), 42.499));
        Activity confirm = next();
        assertEquals(ClientOrderConfirmOrderActivity.class, confirm.getClass());
        assertEquals("42.499 Rue Nord, 20000 Lezhe", text(confirm, R.id.address_view));

        // Confirmed while the typed arrival still has focus: it is looked up and sent.
        confirm.findViewById(R.id.destination_view).performClick();
        ((EditText) confirm.findViewById(R.id.destination_edit)).setText("8 Rue Ouest");
        confirm.findViewById(R.id.confirm_button).performClick();
        settle();
        // The order key comes from the serialized Order in the intent of the screen that opened.
        JsonObject order = backend().order(((Order) next().getIntent().getSerializableExtra("order")).key);
        assertEquals("42.499 Rue Nord", street(order, "start"));
        assertEquals("8 Rue Ouest", street(order, "finish"));
    }

    @Test
    public void withoutALocationFixTheCrosshairWaitsAndTheRideStillReachesPayment() {
        String[] client = newAccount("client");
        signIn("client", client);
        Activity home = follow(launch());
        assertEquals(ClientMainActivity.class, home.getClass());
        // No GPS position was stored, so tapping the crosshair starts nothing.
        home.findViewById(R.id.map_viseur).performClick();
        assertNull(nextIntent());

        String[] driver = driverAt(49.501);
        String key = order(client, 49.5);
        api("POST", "/orders/" + key + "/ride", driver[0], driver[1], null);
        // The ride is already running when the app is launched again, so the launch lands on the
        // workflow.
        moveRide(driver, key, "waiting", "running");
        Activity ride = follow(launch());
        assertEquals(ClientOrderWorkflowActivity.class, ride.getClass());
        assertEquals("COURSE EN COURS", text(ride, R.id.course_state_label));
        step(driver, key, "arrived");
        assertEquals("COURSE TERMINÉE", text(ride, R.id.course_state_label));
        // After a price is posted and the looper runs, the client moves on to the payment mode
        // choice.
        api("POST", "/orders/" + key + "/price", driver[0], driver[1], "{\"price\":1500}");
        idle(10);
        assertEquals(ChoosePaymentModeActivity.class.getName(), nextIntent().getComponent().getClassName());
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void confirmOrderWithArrivalAndUnknownAddress() {
        String[] client = newAccount("client");
        Activity home = clientHome(client, 43.5);
        home.findViewById(R.id.map_viseur).performClick();
        Activity confirm = next();
        confirm.findViewById(R.id.address_view).performClick();
        ((EditText) confirm.findViewById(R.id.address_edit)).setText("1 Rue Inconnue");
        // The unknown departure is looked up when focus leaves it for the destination, and its
        // toast is the custom one shown through popup_text.
        confirm.findViewById(R.id.destination_view).performClick();
        assertTrue(ShadowToast.showedCustomToast("Adresse inconnue", R.id.popup_text));
        ((EditText) confirm.findViewById(R.id.destination_edit)).setText("5 Avenue Sud");
        // Moving focus to the comment looks up the arrival and fills the destination view.
        confirm.findViewById(R.id.comment_text).requestFocus();
        assertEquals("5 Avenue Sud, 20000 Lezhe", text(confirm, R.id.destination_view));
        ((EditText) confirm.findViewById(R.id.comment_text)).setText("Devant la porte");
        confirm.findViewById(R.id.confirm_button).performClick();
        settle();
        Activity sent = next();
        assertEquals(ClientOrderSentActivity.class, sent.getClass());
        JsonObject order = backend().order(((Order) sent.getIntent().getSerializableExtra("order")).key);
        // With no driver available the order stays created and keeps the comment, start and
        // finish.
        assertEquals("created", order.get("status").getAsString());
        assertEquals("Devant la porte", order.get("comment").getAsString());
        assertEquals("43.500 Rue Nord", street(order, "start"));
        assertEquals("5 Avenue Sud", street(order, "finish"));
    }

    @Test
    public void waitOnCountdownUntilDriverAccepts() {
        String[] client = newAccount("client");
        String key = order(client, 44.5);
        Activity sent = clientHome(client, 44.5);
        assertEquals(ClientOrderSentActivity.class, sent.getClass());
        idle(1);
        // After one second the wheel's private text field holds the seconds left, read through
        // reflection; with the 120 s window other tests restore, it must lie in (100, 120].
        int left = Integer.parseInt(ReflectionHelpers.getField(sent.findViewById(R.id.progress_wheel), "text"));
        assertTrue(left > 100 && left <= 120);
        // Refreshing before any driver has accepted starts nothing.
        sent.findViewById(R.id.refresh_button).performClick();
        settle();
        assertNull(nextIntent());
        String[] driver = driverAt(44.501);
        api("POST", "/orders/" + key + "/ride", driver[0], driver[1], null);
        idle(10);
        // Once the driver accepts and the looper runs, the workflow opens with the acceptance
        // popup and a sound.
        Activity ride = next();
        assertEquals(ClientOrderWorkflowActivity.class, ride.getClass());
        assertEquals("EN ATTENTE DU MIROTIX", text(ride, R.id.course_state_label));
        assertTrue(popup().startsWith("Votre commande a été acceptée !"));
        assertTrue(soundStarted(ride));
    }

    @Test
    public void cancelOrder() {
        String[] client = newAccount("client");
        String key = order(client, 45.5);
        Activity sent = clientHome(client, 45.5);
        sent.findViewById(R.id.cancel_order).performClick();
        Intent ask = nextIntent();
        // The same question intent is started twice: answered no first, then yes.
        Activity cancel = start(ask);
        cancel.findViewById(R.id.no_button).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals("created", backend().order(key).get("status").getAsString());
        cancel = start(ask);
        cancel.findViewById(R.id.yes_button).performClick();
        settle();
        assertEquals("canceled", backend().order(key).get("status").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
        // Handing RESULT_OK to the sent screen closes it and brings the client home.
        shadowOf(sent).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(sent.isFinishing());
        assertEquals(ClientMainActivity.class, follow(next()).getClass());

        // The ride starts while the client is asked: the refusal shows and nothing closes.
        String[] driver = driverAt(45.501);
        key = order(client, 45.5);
        api("POST", "/orders/" + key + "/ride", driver[0], driver[1], null);
        Activity ride = follow(launch());
        ride.findViewById(R.id.course_state_image).performClick();
        cancel = start(nextIntent());
        // The ride reaches running between opening the question and answering yes, so the backend
        // keeps it running, the refusal toast shows, the result stays cancelled and no screen
        // starts.
        moveRide(driver, key, "waiting", "running");
        cancel.findViewById(R.id.yes_button).performClick();
        settle();
        assertEquals("running", backend().order(key).get("status").getAsString());
        assertEquals("La course ne peut plus être annulée", AppTestSupport.toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertNull(nextIntent());
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void noDriverAvailable() throws Exception {
        String[] client = newAccount("client");
        // A 5 s offer window lets the order expire; finally restores 120 s even if ordering
        // throws.
        backend().setOfferSeconds(5);
        String key;
        try {
            key = order(client, 46.5);
        } finally {
            backend().setOfferSeconds(120);
        }
        Activity sent = clientHome(client, 46.5);
        assertEquals(ClientOrderSentActivity.class, sent.getClass());
        Intent none = null;
        // Polls up to 30 times, each pass 300 ms of real sleep plus one second of looper time, so
        // about 9 s of wall time cover the 5 s window.
        for (int i = 0; i < 30 && none == null; i++) {
            Thread.sleep(300);
            idle(1);
            none = nextIntent();
        }
        assertEquals(NoMirotixAvailableActivity.class.getName(), none.getComponent().getClassName());
        Activity noDriver = start(none);
        // The ok button brings the client home, and the order is recorded as expired.
        noDriver.findViewById(R.id.ok_button).performClick();
        assertEquals(ClientMainActivity.class, follow(noDriver).getClass());
        assertEquals("expired", backend().order(key).get("status").getAsString());
    }

    @Test
    public void followRideToPaymentAndEnd() {
        String[] client = newAccount("client");
        String[] driver = driverAt(47.501);
        String key = order(client, 47.5);
        api("POST", "/orders/" + key + "/ride", driver[0], driver[1], null);
        Activity ride = clientHome(client, 47.5);
        assertEquals(ClientOrderWorkflowActivity.class, ride.getClass());
        // Each step moves the ride one status and advances 10 s of looper time, after which the
        // label and popup match that status.
        step(driver, key, "waiting");
        assertEquals("MIROTIX A PROXIMITÉ", text(ride, R.id.course_state_label));
        assertTrue(popup().startsWith("Votre chauffeur est arrivé !"));
        step(driver, key, "running");
        assertEquals("COURSE EN COURS", text(ride, R.id.course_state_label));
        assertTrue(popup().startsWith("Bienvenue à bord !"));
        step(driver, key, "arrived");
        assertEquals("COURSE TERMINÉE", text(ride, R.id.course_state_label));
        assertTrue(popup().startsWith("Vous êtes arrivé !"));
        api("POST", "/orders/" + key + "/price", driver[0], driver[1], "{\"price\":1500}");
        idle(10);
        Intent pay = nextIntent();
        assertEquals(ChoosePaymentModeActivity.class.getName(), pay.getComponent().getClassName());
        // The Order passed to payment carries status owed, and the workflow finishes.
        assertEquals("owed", ((Order) pay.getSerializableExtra("order")).status);
        assertTrue(ride.isFinishing());

        // The first ride is paid; a second ride is then driven to arrived and paid in cash before
        // the client sees the price, so the workflow skips the payment choice and opens the
        // after-payment screen.
        pay(driver, key);
        key = order(client, 47.5);
        api("POST", "/orders/" + key + "/ride", driver[0], driver[1], null);
        ride = follow(launch());
        moveRide(driver, key, "waiting", "running", "arrived");
        pay(driver, key);
        idle(10);
        assertEquals(OrderClientAfterPaymentActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(ride.isFinishing());
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void toldDriverRefused() {
        String[] client = newAccount("client");
        String[] driver = driverAt(48.501);
        String key = order(client, 48.5);
        api("POST", "/orders/" + key + "/ride", driver[0], driver[1], null);
        Activity ride = clientHome(client, 48.5);
        // The driver drops the accepted ride; after 10 s of looper time the workflow finishes and
        // home shows the refusal popup with a sound.
        api("DELETE", "/orders/" + key + "/ride", driver[0], driver[1], null);
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
        idle(10);
        assertTrue(ride.isFinishing());
        Activity home = next();
        assertEquals(ClientMainActivity.class, home.getClass());
        assertTrue(popup().startsWith("Ooops !\nLe chauffeur vient d’annuler la commande."));
        assertTrue(soundStarted(home));
    }

    /**
     * One status change followed by ten seconds of looper time.
     */
    private void step(String[] driver, String key, String status) {
        moveRide(driver, key, status);
        idle(10);
    }

    /** The driver moves the ride through these statuses, one after the other. */
    private static void moveRide(String[] driver, String key, String... statuses) {
        for (String status : statuses) {
            api("PATCH", "/orders/" + key + "/ride", driver[0], driver[1], "{\"status\":\"" + status + "\"}");
        }
    }

    /**
     * Prices the ride at 1500 cents and then records a cash payment of the same amount.
     */
    private static void pay(String[] driver, String key) {
        api("POST", "/orders/" + key + "/price", driver[0], driver[1], "{\"price\":1500}");
        api("POST", "/orders/" + key + "/payment", driver[0], driver[1], "{\"mode\":\"cash\",\"amount\":1500}");
    }

    /**
     * Street of the start or finish location in an order record.
     */
    private static String street(JsonObject order, String end) {
        return order.getAsJsonObject(end).getAsJsonObject("location").getAsJsonObject("address").get("street").getAsString();
    }

    /**
     * Text of the popup_text view in the dialog shown last.
     */
    private static String popup() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_text)).getText().toString();
    }

    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static GoogleMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    /**
     * Returns the first marker within 1e-6° of lat, or throws an AssertionError naming the
     * latitude when none matches.
     */
    private static Marker markerAt(GoogleMap map, double lat) {
        for (Marker m : map.getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6) {
                return m;
            }
        }
        throw new AssertionError("no marker at " + lat);
    }

    private static ListView drawerList(Activity home) {
        ((AppCompatActivity) home).getSupportActionBar().getCustomView().findViewById(R.id.right).performClick();
        View decor = home.getWindow().getDecorView();
        // After the action bar's right button opens the drawer, the looper advances 20 ms at a
        // time while the decor view is drawn into a bitmap, fifty times for one second, so the
        // drawer's animation runs before the list is read.
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(frame);
        }
        settle();
        return (ListView) home.findViewById(R.id.right_menu_listview);
    }

    /**
     * Signs in, stores a GPS last-known position at lat and longitude 20 stamped with the current
     * time, then follows the launch.
     */
    private static Activity clientHome(String[] client, double lat) {
        signIn("client", client);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(20);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return follow(launch());
    }

    private static String[] driverAt(double lat) {
        String[] driver = newAccount("driver");
        api("POST", "/driver/availability", driver[0], driver[1], null);
        // The driver's street is just "x"; only its coordinates are used by these tests.
        api("POST", "/driver/positions", driver[0], driver[1], "{\"type\":\"position\",\"location\":" + place(lat, "x") + "}");
        return driver;
    }

    private static void favorite(String[] client, double lat) {
        api("POST", "/client/favorites", client[0], client[1], "{\"type\":\"favorite\",\"title\":\"Bureau\",\"location\":"
                + place(lat, String.format(Locale.ROOT, "%.3f Rue Nord", lat)) + "}");
    }

    private static String order(String[] client, double lat) {
        return api("POST", "/orders", client[0], client[1], "{\"comment\":\"\",\"start\":{\"type\":\"position\",\"location\":"
                + place(lat, String.format(Locale.ROOT, "%.3f Rue Nord", lat)) + "}}").get("key").getAsString();
    }

    /**
     * Locale.ROOT keeps the decimal point as '.' whatever the default locale, and %s prints the
     * latitude through Double.toString, e.g. 41.499.
     */
    private static String place(double lat, String street) {
        return String.format(Locale.ROOT, "{\"address\":{\"street\":\"%s\",\"zip_code\":\"20000\",\"city\":\"Lezhe\","
                + "\"country\":\"Albanie\"},\"position\":{\"latitude\":%s,\"longitude\":20.0}}", street, lat);
    }
}
