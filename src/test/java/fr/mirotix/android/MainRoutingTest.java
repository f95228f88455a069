/*
 * Drives the app's launcher screen under Robolectric against the backend that AppTestSupport
 * reaches, and checks which screen it opens for a signed-in client or driver as an order moves
 * through sent, ride, waiting, running, arrived, priced and paid. Accounts are {login, token}
 * pairs from newAccount. Helpers post driver availability, positions, orders and order steps with
 * those credentials. route then launches the app, reads the next started intent and checks that
 * the launcher closes. Other tests use the home screen reached by home, which seeds a last known
 * GPS fix before signing in, and press its drawers, menu items and GPS prompt.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.api;
import static fr.mirotix.android.AppTestSupport.follow;
import static fr.mirotix.android.AppTestSupport.launch;
import static fr.mirotix.android.AppTestSupport.newAccount;
import static fr.mirotix.android.AppTestSupport.next;
import static fr.mirotix.android.AppTestSupport.settle;
import static fr.mirotix.android.AppTestSupport.signIn;
import static fr.mirotix.android.AppTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.ActionBarActivity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.mirotix.android.domain.Order;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainRoutingTest {

    /**
     * Longitude shared by every driver, order and GPS fix in these tests, so positions differ only
     * by latitude; each test picks its own, e.g. the right-drawer test puts the client at 43.5 and
     * its one driver at 43.52.
     */
    private static final double LNG = 70;

    @Test
    public void clientRoutesByCurrentOrder() {
        // With no order yet, launching a signed-in client leads to the plain client home.
        String[] client = newAccount("client");
        signIn("client", client);
        route(ClientMainActivity.class);
        String id = order(client, 40.5);
        // Once the client has an order and no driver has been made available near it, launch opens
        // the sent screen.
        route(ClientOrderSentActivity.class);
        String[] driver = availableDriver(40.5);
        // After a driver becomes available at the same latitude, launch opens the workflow screen,
        // and the order extra still has status sent.
        assertEquals("sent", order(route(ClientOrderWorkflowActivity.class)).status);
        // The driver accepts the ride and moves it through waiting, running and arrived, in that
        // order; the client keeps landing on the workflow screen, whose order extra carries the
        // latest status.
        step(driver, id, "POST", "ride", null);
        step(driver, id, "PATCH", "ride", "{\"status\":\"waiting\"}");
        step(driver, id, "PATCH", "ride", "{\"status\":\"running\"}");
        step(driver, id, "PATCH", "ride", "{\"status\":\"arrived\"}");
        assertEquals("arrived", order(route(ClientOrderWorkflowActivity.class)).status);
        // Pricing the order at 1500 sends the client to payment-mode choice, with the price inside
        // the order extra.
        step(driver, id, "POST", "price", "{\"price\":1500}");
        assertEquals(1500, order(route(ChoosePaymentModeActivity.class)).price);
        // Ends the availability that availableDriver turned on for this driver.
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void driverRoutesByCurrentOrder() {
        String[] driver = availableDriver(41.5);
        signIn("driver", driver);
        // show_map is stored before routing to the driver home so the next check can show that
        // reaching that screen empties the settings preferences file.
        settingsPrefs().edit().putBoolean("show_map", true).commit();
        route(DriverMainActivity.class);
        assertTrue(settingsPrefs().getAll().isEmpty());
        String id = order(newAccount("client"), 41.5);
        // With an order placed at the available driver's latitude, launch opens the driver's sent
        // screen for that same order key.
        assertEquals(id, order(route(DriverOrderSentActivity.class)).key);
        // Each driver step maps to its own screen: an accepted ride to started, then waiting,
        // running and arrived, and a price to the wait-for-payment screen.
        step(driver, id, "POST", "ride", null);
        route(DriverOrderStartedActivity.class);
        step(driver, id, "PATCH", "ride", "{\"status\":\"waiting\"}");
        route(DriverOrderWaitingActivity.class);
        step(driver, id, "PATCH", "ride", "{\"status\":\"running\"}");
        route(DriverOrderRunningActivity.class);
        step(driver, id, "PATCH", "ride", "{\"status\":\"arrived\"}");
        route(DriverOrderArrivedActivity.class);
        step(driver, id, "POST", "price", "{\"price\":1500}");
        route(DriverPleaseWaitPaymentActivity.class);
        // Once cash for the full 1500 is recorded, the driver routes back home, and the settings
        // file is emptied again.
        step(driver, id, "POST", "payment", "{\"mode\":\"cash\",\"amount\":1500}");
        settingsPrefs().edit().putBoolean("show_map", true).commit();
        route(DriverMainActivity.class);
        assertTrue(settingsPrefs().getAll().isEmpty());
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void badTokenLeadsToProfileChoice() {
        // A known login with a wrong token makes launch fall back to profile choice.
        signIn("client", new String[] {newAccount("client")[0], "not-the-token"});
        route(ChooseProfileActivity.class);
    }

    @Test
    public void registerLaterOpensClientHomeAndKeepsLauncher() {
        // With nobody signed in, following the launcher leads to profile choice.
        Activity chooser = follow(launch());
        assertEquals(ChooseProfileActivity.class, chooser.getClass());
        click(chooser, R.id.client);
        Activity login = next();
        // Register later starts MainActivity, which in turn starts the client home; unlike the
        // route helper's case, the launcher here is not finishing.
        click(login, R.id.register_later);
        Activity main = next();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(ClientMainActivity.class, next().getClass());
        assertFalse(main.isFinishing());
    }

    @Test
    public void commandeItemRoutesByCurrentOrder() {
        String[] client = newAccount("client");
        Activity home = home("client", client, 42.5);
        click(home, R.id.order_button);
        home = next();
        assertEquals(ClientMainActivity.class, home.getClass());
        String[] driver = availableDriver(42.5);
        String id = order(client, 42.5);
        step(driver, id, "POST", "ride", null);
        click(home, R.id.order_button);
        Activity workflow = next();
        assertEquals(ClientOrderWorkflowActivity.class, workflow.getClass());
        step(driver, id, "PATCH", "ride", "{\"status\":\"waiting\"}");
        step(driver, id, "PATCH", "ride", "{\"status\":\"running\"}");
        step(driver, id, "PATCH", "ride", "{\"status\":\"arrived\"}");
        step(driver, id, "POST", "price", "{\"price\":900}");
        opens(workflow, R.id.order_button, ChoosePaymentModeActivity.class);
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void clientDrawerItemsOpenTheirScreens() {
        // Opens the left drawer with the action bar's home button; my account expands the profile
        // sub-menu, each of whose items opens its screen, and the referee item passes client and
        // settings extras.
        Activity home = home("client", newAccount("client"), 44);
        drawer(home, R.id.home);
        click(home, R.id.my_account_button);
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_profile_sub_layout).getVisibility());
        opens(home, R.id.account_sub_view, ClientAccountActivity.class);
        opens(home, R.id.credits_sub_view, BuyMirotixCreditsActivity.class);
        opens(home, R.id.orders_sub_view, OrdersHistoryActivity.class);
        Intent referee = opens(home, R.id.referee_sub_view, ClientRefereeActivity.class);
        assertNotNull(referee.getSerializableExtra("client"));
        assertNotNull(referee.getSerializableExtra("settings"));
        // Services collapses the profile sub-menu and expands the services one.
        click(home, R.id.services_button);
        assertEquals(View.GONE, home.findViewById(R.id.my_profile_sub_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.services_sub_layout).getVisibility());
        opens(home, R.id.news_sub_view, NewsListActivity.class);
        assertNotNull(opens(home, R.id.contact_us_sub_view, ContactUsActivity.class).getSerializableExtra("settings"));
        assertNotNull(opens(home, R.id.aboutus_sub_view, AboutUsActivity.class).getSerializableExtra("settings"));
    }

    @Test
    public void clientHeaderShowsNameAndBalance() {
        String[] client = newAccount("client");
        Activity home = home("client", client, 46);
        drawer(home, R.id.home);
        // A new account's header shows its name and, with a zero balance, the no-credit label.
        assertTrue(visibleTexts(home).contains("Jean Martin"));
        assertTrue(visibleTexts(home).contains("PAS DE CRÉDIT"));
        opens(home, R.id.menu_profile_layout, ClientAccountActivity.class);
        // Buys 1250 credits by card, then relaunches so the header is rebuilt; it then shows the
        // balance as 12,50.
        api("POST", "/client/credits", client[0], client[1], "{\"mode\":\"credit_card\",\"amount\":1250,\"credit_card\":"
                + "{\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\"}}");
        home = follow(launch());
        drawer(home, R.id.home);
        assertTrue(visibleTexts(home).toString(), visibleTexts(home).toString().contains("12,50"));
    }

    @Test
    public void driverDrawerShowsDriverMenuAndHeader() {
        // A driver account lands on the driver home, whose drawer header shows the driver label
        // and has no credits item; both the profile header and the account item open the driver
        // account, and the order item reopens the driver home.
        Activity home = home("driver", newAccount("driver"), 47);
        assertEquals(DriverMainActivity.class, home.getClass());
        drawer(home, R.id.home);
        assertTrue(visibleTexts(home).contains("Jean Martin"));
        assertTrue(visibleTexts(home).contains("MIROTIX DRIVER"));
        assertEquals(null, home.findViewById(R.id.credits_sub_view));
        opens(home, R.id.menu_profile_layout, DriverAccountActivity.class);
        click(home, R.id.my_account_button);
        opens(home, R.id.account_sub_view, DriverAccountActivity.class);
        opens(home, R.id.referee_sub_view, DriverRefereeActivity.class);
        opens(home, R.id.order_button, DriverMainActivity.class);
    }

    @Test
    public void rightDrawerListsSurroundingsOrNone() {
        Activity home = home("client", newAccount("client"), 43.5);
        drawer(home, R.id.right);
        // With no driver near the client, the right drawer shows its empty layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_mirotix_layout).getVisibility());
        String[] driver = availableDriver(43.52);
        // The right button is pressed twice more after the driver is placed 0.02 degrees north of
        // the client, and the list is checked only after both presses.
        drawer(home, R.id.right);
        drawer(home, R.id.right);
        assertEquals(View.GONE, home.findViewById(R.id.no_mirotix_layout).getVisibility());
        ListView list = (ListView) home.findViewById(R.id.right_menu_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(visibleTexts(home).contains("MIROTIX AUTOUR DE VOUS"));
        // Clicking the one listed driver starts departure-address choice.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(ClientOrderChooseDepartureAddressActivity.class.getName(), started().getComponent().getClassName());
        api("DELETE", "/driver/availability", driver[0], driver[1], null);
    }

    @Test
    public void gpsOffAsksToOpenLocationSettings() {
        // With the GPS provider off, reaching the home screen raises an alert, and its positive
        // button opens the system location settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home("client", newAccount("client"), 48);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Vous devez activer votre GPS"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }

    /**
     * Pops the next activity intent recorded by the shadow application, or returns null when none
     * is queued; each call consumes one, so the order of calls matters.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Launches the entry screen and asserts that it started the given screen and is finishing; the
     * intent is returned so callers can read its order extra. Only the first queued start is
     * checked, so a start left unread earlier would be the one compared.
     */
    private static Intent route(Class<? extends Activity> screen) {
        Activity main = launch();
        Intent next = started();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return next;
    }

    private static Order order(Intent intent) {
        return (Order) intent.getSerializableExtra("order");
    }

    /**
     * Sets the GPS last known fix to lat, LNG with the current time before signing in, so the home
     * screen that following launch reaches sees that position.
     */
    private static Activity home(String profile, String[] account, double lat) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        signIn(profile, account);
        return follow(launch());
    }

    /**
     * Clicks the view, then runs pending work through settle so that any started screen or request
     * has finished before the checks.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Presses a button in the action bar's custom view, then advances the main looper in 40 steps
     * of 25 ms, one second in all, drawing the window onto a 480 by 800 bitmap after each step so
     * that layout and drawing run as time passes, and finally settles.
     */
    private static void drawer(Activity activity, int button) {
        ((ActionBarActivity) activity).getSupportActionBar().getCustomView().findViewById(button).performClick();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            activity.getWindow().getDecorView().draw(canvas);
        }
        settle();
    }

    /**
     * Clicks, then asserts that exactly this screen is the next started one, and returns its
     * intent so extras can be checked.
     */
    private static Intent opens(Activity activity, int id, Class<? extends Activity> screen) {
        click(activity, id);
        Intent next = started();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Creates a driver, marks it available and posts its position at lat, LNG, returning its
     * {login, token}; callers delete the availability when done.
     */
    private static String[] availableDriver(double lat) {
        String[] driver = newAccount("driver");
        api("POST", "/driver/availability", driver[0], driver[1], null);
        api("POST", "/driver/positions", driver[0], driver[1], "{\"type\":\"position\",\"location\":{" + position(lat) + "}}");
        return driver;
    }

    /**
     * Posts an order with an empty comment that starts at a fixed street address at lat, LNG, and
     * returns the key the backend assigns.
     */
    private static String order(String[] client, double lat) {
        return api("POST", "/orders", client[0], client[1], "{\"comment\":\"\",\"start\":{\"type\":\"position\",\"location\":{"
                + "\"address\":{\"street\":\"1 rue Abai\",\"city\":\"Almaty\"}," + position(lat) + "}}}").get("key").getAsString();
    }

    /**
     * Builds a JSON fragment rather than a whole object, e.g. lat 40.5 gives
     * "position":{"latitude":40.5,"longitude":70.0}, since LNG is a double.
     */
    private static String position(double lat) {
        return "\"position\":{\"latitude\":" + lat + ",\"longitude\":" + LNG + "}";
    }

    /**
     * Sends one driver action on an order, e.g. POST /orders/{id}/ride; json is null when there is
     * no body.
     */
    private static void step(String[] driver, String id, String method, String path, String json) {
        api(method, "/orders/" + id + "/" + path, driver[0], driver[1], json);
    }

    /**
     * The settings preferences file that the driver home empties, as driverRoutesByCurrentOrder
     * checks.
     */
    private static android.content.SharedPreferences settingsPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
    }
}
