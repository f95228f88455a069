/*
 * Robolectric tests drive the driver side of the app: the home screen, car linking, going
 * available, order offers, the four ride phases, fare entry, payment and map settings. Each test
 * first builds backend state through the private helpers and direct API calls, in the chain
 * signedInDriver, then availableDriver, then ride. It then launches the app, follows it to the
 * screen that state leads to, taps views, and checks both the next started activity, toast or
 * popup and the order or registration JSON the backend reports. The driver and client fields hold
 * the accounts of the running test, and an after-test hook withdraws the driver's availability.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.text;
import static fr.mirotix.android.AppTestSupport.toast;
import static fr.mirotix.android.AppTestSupport.idle;
import static fr.mirotix.android.AppTestSupport.api;
import static fr.mirotix.android.AppTestSupport.backend;
import static fr.mirotix.android.AppTestSupport.byText;
import static fr.mirotix.android.AppTestSupport.follow;
import static fr.mirotix.android.AppTestSupport.launch;
import static fr.mirotix.android.AppTestSupport.newAccount;
import static fr.mirotix.android.AppTestSupport.next;
import static fr.mirotix.android.AppTestSupport.settle;
import static fr.mirotix.android.AppTestSupport.signIn;
import static fr.mirotix.android.AppTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {

    /**
     * The two values newAccount returned for the test's driver; driverApi passes them to api as
     * that account on every call, so signedInDriver must run before it.
     */
    private String[] driver;
    /**
     * The latest client account; each call to order replaces it, so client cancellations and
     * payments act on the newest order's owner.
     */
    private String[] client;

    /**
     * Runs after every test that signed a driver in, marking that driver unavailable even when the
     * test ended while available or mid-ride. Each test also uses its own latitude for positions
     * and orders.
     */
    @After
    public void unavailable() {
        if (driver != null) {
            driverApi("DELETE", "/driver/availability", null);
        }
    }

    @Test
    public void driverHomeShowsNameAvailabilityDistanceAndCar() {
        // The home screen's name and model strings are not set here, so they come from newAccount
        // and the backend's car record for the plate.
        signedInDriver();
        driverApi("POST", "/driver/car", "{\"licence_plate\":\"AB-123-CD\"}");
        Activity home = home();
        List<String> texts = visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("Jean Martin"));
        assertTrue(texts.contains("INDISPONIBLE DEPUIS :"));
        // The distance starts at zero for a driver who has driven nothing yet.
        assertTrue(texts.contains("0 km"));
        assertTrue(texts.contains("Peugeot 508 (AB-123-CD)"));
        // The "available since" value is only checked for shape, one or two hour digits then two
        // minute digits, since it depends on the clock.
        assertTrue(text(home, R.id.available_since).matches("\\d{1,2}:\\d{2}"));
        // A car is already linked, so the home screen must not open the car-choosing popup.
        assertNull(carPopup());
    }

    @Test
    public void linkCarFromPopup() {
        signedInDriver();
        // Linking then unlinking leaves no linked car, which makes home open the popup, and puts
        // this car in the popup's list as row 0.
        driverApi("POST", "/driver/car", "{\"licence_plate\":\"EF-456-GH\"}");
        driverApi("DELETE", "/driver/car", null);
        Activity home = home();
        Dialog popup = carPopup();
        ListView list = (ListView) popup.findViewById(R.id.choose_car_listview);
        // The row view is built straight from the adapter, because the dialog's list is not laid
        // out by a test draw pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Renault Espace (EF-456-GH)", ((TextView) row.findViewById(R.id.car_title)).getText().toString());
        list.performItemClick(row, 0, 0);
        settle();
        assertFalse(popup.isShowing());
        assertEquals("Renault Espace (EF-456-GH)", text(home, R.id.car_brand));
        // The tap must reach the backend too, not just relabel the home screen, so the
        // registration's car title is checked as well.
        assertEquals("Renault Espace (EF-456-GH)", car().get("title").getAsString());
    }

    @Test
    public void searchCarByPlateUnlinkItAndUnknownPlate() {
        signedInDriver();
        home();
        // With no car linked the popup opens on its own, and its OK button leads to the search
        // screen.
        carPopup().findViewById(R.id.dialogButtonOK).performClick();
        Activity choose = next();
        assertEquals(ChooseCarActivity.class, choose.getClass());
        EditText search = (EditText) choose.findViewById(R.id.car_search);
        ToggleButton toggle = (ToggleButton) choose.findViewById(R.id.car_switch);
        // The plate is typed in lower case, yet the result shows it upper case, so the search is
        // expected to find the car regardless of letter case.
        search.setText("ij-789-kl");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("Toyota Prius (IJ-789-KL)", text(choose, R.id.car_value));
        assertTrue(toggle.isChecked());
        assertEquals("Toyota Prius (IJ-789-KL)", car().get("title").getAsString());
        // Turning the toggle off unlinks the car, so the registration loses its title.
        toggle.performClick();
        settle();
        assertFalse(toggle.isChecked());
        assertFalse(car().has("title"));
        // An unknown plate after an unlink must show the toast and leave both the toggle and the
        // registration empty.
        search.setText("ZZ-000-ZZ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("Véhicule inconnu", toast());
        assertFalse(toggle.isChecked());
        assertFalse(car().has("title"));
    }

    @Test
    public void unknownPlateKeepsTheLinkedCar() {
        signedInDriver();
        driverApi("POST", "/driver/car", "{\"licence_plate\":\"AB-123-CD\"}");
        // Tapping the car label opens the search screen with the toggle already on, because a car
        // is linked.
        home().findViewById(R.id.car_brand).performClick();
        Activity choose = next();
        ToggleButton toggle = (ToggleButton) choose.findViewById(R.id.car_switch);
        assertTrue(toggle.isChecked());
        EditText search = (EditText) choose.findViewById(R.id.car_search);
        search.setText("ZZ-000-ZZ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("Véhicule inconnu", toast());
        // A failed search must not drop the current link: the toggle stays on and the backend
        // still returns the old car.
        assertTrue(toggle.isChecked());
        assertEquals("Peugeot 508 (AB-123-CD)", car().get("title").getAsString());
    }

    @Test
    public void accountButtonsTappedBeforeTheDriverIsFetched() {
        signedInDriver();
        // The account tap only records a started intent; the account screen is built by hand below
        // so its setup and taps can run while the backend is held.
        home().findViewById(R.id.account_sub_view).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The backend answers no call while the test holds it, so the taps come before the fetch answers.
        synchronized (backend()) {
            Activity account = Robolectric.buildActivity(DriverAccountActivity.class, opened).setup().get();
            account.findViewById(R.id.my_profile_button).performClick();
            account.findViewById(R.id.vehicle_layout).performClick();
        }
        // The two early taps together start exactly one screen, the car chooser with no current
        // car, and the profile tap starts nothing.
        Activity choose = next();
        assertEquals(ChooseCarActivity.class, choose.getClass());
        assertNull(choose.getIntent().getSerializableExtra("currentCar"));
        assertNull(next());
    }

    @Test
    public void goAvailableSendsPositionsThenUnavailable() {
        signedInDriver();
        // The last known GPS fix is set before home starts so the position updates it sends carry
        // this latitude.
        at(50.0);
        Activity home = home();
        home.findViewById(R.id.available_button).performClick();
        settle();
        assertEquals("DISPONIBLE DEPUIS :", text(home, R.id.available_since_label).trim());
        assertTrue(driverApi("GET", "/driver/registration", null).get("available").getAsBoolean());
        // Right after going available the backend has the flag but not yet a position, so the
        // driver is not in the surroundings yet.
        assertFalse(driverNear(50.0));
        idle(20);
        // Once the app has idled, a position near latitude 50.0 has been sent and the driver shows
        // up within the 0.1 radius.
        assertTrue(driverNear(50.0));
        home.findViewById(R.id.unavailable_button).performClick();
        settle();
        assertEquals("INDISPONIBLE DEPUIS :", text(home, R.id.available_since_label).trim());
        assertFalse(driverApi("GET", "/driver/registration", null).get("available").getAsBoolean());
        // Going unavailable removes the driver from the surroundings as well as clearing the flag.
        assertFalse(driverNear(50.0));
    }

    @Test
    public void receiveNewOrderByPollAndAcceptIt() {
        availableDriver(41.0);
        Activity home = home();
        // The order is created after home is up, so only home's poll can find it.
        String key = order(41.0);
        idle(10);
        Activity offer = next();
        assertEquals(DriverOrderSentActivity.class, offer.getClass());
        // Home finishes itself when the offer opens, so going back does not return to a stale home
        // screen.
        assertTrue(home.isFinishing());
        assertTrue(visibleTexts(offer).contains("1 rue de la Gare 75001 Ville"));
        offer.findViewById(R.id.available_button).performClick();
        settle();
        Activity started = next();
        assertEquals(DriverOrderStartedActivity.class, started.getClass());
        assertTrue(visibleTexts(started).contains("1/4 PHASE D'APPROCHE"));
        assertEquals("started", backend().order(key).get("status").getAsString());
    }

    @Test
    public void homeStoppedAndStartedAgainPollsOnce() {
        availableDriver(38.0);
        Activity home = home();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Two full stop, restart and start cycles check that restarting home does not stack extra
        // pollers.
        for (int i = 0; i < 2; i++) {
            instrumentation.callActivityOnStop(home);
            instrumentation.callActivityOnRestart(home);
            instrumentation.callActivityOnStart(home);
        }
        String key = order(38.0);
        // Accepting through the API gives the driver a current ride without an offer screen, so
        // the poll goes straight to the ride screen.
        driverApi("POST", "/orders/" + key + "/ride", null);
        idle(10);
        assertEquals(DriverOrderStartedActivity.class, next().getClass());
        // A second started screen would mean more than one poll was running.
        assertNull(next());
    }

    @Test
    public void declineOfferThenOfferCancelledBeforeAcceptIsMissed() {
        availableDriver(42.0);
        String first = order(42.0);
        // The order already exists when the app launches, so following the launch lands on the
        // offer rather than home.
        Activity offer = follow(launch());
        assertEquals(DriverOrderSentActivity.class, offer.getClass());
        offer.findViewById(R.id.unavailable_button).performClick();
        settle();
        Activity home = next();
        assertEquals(DriverMainActivity.class, home.getClass());
        // Declining leaves the order created for other drivers and gives this driver no current
        // order, shown by an empty JSON object.
        assertEquals("created", backend().order(first).get("status").getAsString());
        assertEquals(0, driverApi("GET", "/driver/orders/current", null).size());
        String second = order(42.0);
        idle(10);
        offer = next();
        assertEquals(DriverOrderSentActivity.class, offer.getClass());
        assertEquals(second, ((fr.mirotix.android.domain.Order) offer.getIntent().getSerializableExtra("order")).key);
        // The client cancels between the offer showing and the driver's accept, so the accept must
        // fail with the "no longer available" popup.
        api("DELETE", "/orders/" + second, client[0], client[1], null);
        offer.findViewById(R.id.available_button).performClick();
        settle();
        // The screen started after the failed accept is skipped; only the popup text is checked.
        next();
        assertEquals("Ooops !\nLa demande de course n'est plus disponible.", popupText());
    }

    @Test
    public void offerExpires() throws InterruptedException {
        availableDriver(43.0);
        home();
        // The short offer time is set only for this order; the finally block restores 120 seconds
        // so later orders are not affected even if creation throws.
        backend().setOfferSeconds(5);
        String key;
        try {
            key = order(43.0);
        } finally {
            backend().setOfferSeconds(120);
        }
        // The expiry moment is taken just after creation: 5 seconds, or 5000 ms, from now.
        long expiry = System.currentTimeMillis() + 5000;
        idle(10);
        Activity offer = next();
        assertEquals(DriverOrderSentActivity.class, offer.getClass());
        idle(1);
        // Before expiry the offer screen must stay put and start nothing.
        assertNull(next());
        // Sleeps until 300 ms past expiry, never a negative time, so the next poll sees the order
        // expired.
        Thread.sleep(Math.max(0, expiry + 300 - System.currentTimeMillis()));
        idle(1);
        Activity home = next();
        assertEquals(DriverMainActivity.class, home.getClass());
        assertEquals("Ooops !\nLa demande de course est expirée, vous n’avez pas répondu à temps.", popupText());
        assertEquals("expired", backend().order(key).get("status").getAsString());
    }

    @Test
    public void arrivedAtPickupAfterRouteIsDrawn() {
        // The driver sits at latitude 44.0 and the pickup is placed at 44.01 by order.
        String key = ride(44.0);
        Activity started = follow(launch());
        assertEquals(DriverOrderStartedActivity.class, started.getClass());
        GoogleMap map = ((MapView) started.findViewById(R.id.mapView)).getMap();
        // Settles at most 100 times until the route is drawn, so a route that never arrives fails
        // at the count assert instead of looping forever.
        for (int i = 0; i < 100 && map.getPolylines().isEmpty(); i++) {
            settle();
        }
        assertEquals(1, map.getPolylines().size());
        List<com.google.android.gms.maps.model.LatLng> route = map.getPolylines().get(0).getPoints();
        // The route runs from the driver's fix at 44.0 to the pickup at 44.0 + 0.01 = 44.01,
        // within 1e-4.
        assertEquals(44.0, route.get(0).latitude, 1e-4);
        assertEquals(44.01, route.get(route.size() - 1).latitude, 1e-4);
        started.findViewById(R.id.available_button).performClick();
        settle();
        Activity waiting = next();
        assertEquals(DriverOrderWaitingActivity.class, waiting.getClass());
        assertTrue(visibleTexts(waiting).contains("2/4 PRISE EN CHARGE"));
        assertEquals("waiting", backend().order(key).get("status").getAsString());
    }

    @Test
    public void rideScreenListensToGpsAgainWhenItComesBack() {
        ride(37.0);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off when the ride screen starts, so it cannot register for updates at launch.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity started = follow(launch());
        assertEquals(DriverOrderStartedActivity.class, started.getClass());
        // Two rounds check that the screen registers itself as a GPS listener each time the
        // provider comes back, not only the first time.
        for (int i = 0; i < 2; i++) {
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            settle();
            assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(started));
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            settle();
        }
    }

    @Test
    public void clientOnBoardThenArrivedAtDestination() {
        String key = ride(45.0, "waiting");
        Activity waiting = follow(launch());
        assertEquals(DriverOrderWaitingActivity.class, waiting.getClass());
        waiting.findViewById(R.id.available_button).performClick();
        settle();
        Activity running = next();
        assertEquals(DriverOrderRunningActivity.class, running.getClass());
        assertEquals("running", backend().order(key).get("status").getAsString());
        assertTrue(visibleTexts(running).contains("3/4 COURSE EN COURS"));
        // The client is on board at 45.0; moving the fix to the finish, 45.0 + 0.05, makes the
        // sent positions add up a ride distance.
        at(45.05);
        idle(20);
        // The expected distance matches the 0.05 degree latitude gap at about 111 km per degree,
        // so 5.56 km within 0.05.
        assertEquals(5.56, backend().order(key).get("distance").getAsDouble(), 0.05);
        running.findViewById(R.id.available_button).performClick();
        settle();
        Activity arrived = next();
        assertEquals(DriverOrderArrivedActivity.class, arrived.getClass());
        assertEquals("arrived", backend().order(key).get("status").getAsString());
        assertTrue(visibleTexts(arrived).containsAll(List.of("4/4 FIN DE COURSE", "1 rue de la Gare", "2 place du Port")));
    }

    @Test
    public void enterFareRejectsZeroAndTextThenAsksPayment() {
        String key = ride(46.0, "waiting", "running", "arrived");
        Activity arrived = follow(launch());
        assertEquals(DriverOrderArrivedActivity.class, arrived.getClass());
        arrived.findViewById(R.id.available_button).performClick();
        settle();
        Activity amount = next();
        assertEquals(OrderSetCourseAmountActivity.class, amount.getClass());
        // Both a zero and a word are refused with the same toast, and neither starts another
        // screen.
        for (String typed : new String[] {"0", "douze"}) {
            ((EditText) amount.findViewById(R.id.course_amount)).setText(typed);
            amount.findViewById(R.id.available_button).performClick();
            settle();
            assertEquals("Veuillez renseigner un montant, en chiffre, supérieur à zéro.", toast());
            assertNull(next());
        }
        ((EditText) amount.findViewById(R.id.course_amount)).setText("34.60");
        amount.findViewById(R.id.available_button).performClick();
        settle();
        assertEquals(DriverPleaseWaitPaymentActivity.class, next().getClass());
        JsonObject order = backend().order(key);
        assertEquals("owed", order.get("status").getAsString());
        // The typed 34.60 is stored as the integer 3460, one hundred units per unit typed, and the
        // order becomes owed.
        assertEquals(3460, order.get("price").getAsInt());
    }

    @Test
    public void cancelRideInProgressOnlyWhenConfirmed() {
        String key = ride(47.0);
        Activity started = follow(launch());
        // The cancel button only opens a confirmation screen; nothing is sent yet.
        started.findViewById(R.id.unavailable_button).performClick();
        Activity confirm = next();
        assertEquals(OrderConfirmDriverCancelActivity.class, confirm.getClass());
        assertTrue(visibleTexts(confirm).contains("Voulez-vous vraiment annuler la course ?"));
        tap(confirm, "NON");
        // Answering NON returns to the ride screen, which is followed to its final screen before
        // tapping again, and the order stays started.
        started = follow(next());
        assertEquals(DriverOrderStartedActivity.class, started.getClass());
        assertEquals("started", backend().order(key).get("status").getAsString());
        started.findViewById(R.id.unavailable_button).performClick();
        confirm = next();
        tap(confirm, "OUI");
        settle();
        assertEquals(DriverMainActivity.class, follow(next()).getClass());
        // Answering OUI sends the driver home and the backend marks the order refused.
        assertEquals("refused", backend().order(key).get("status").getAsString());
    }

    @Test
    public void toldClientCancelled() {
        String key = ride(48.0);
        Activity started = follow(launch());
        assertEquals(DriverOrderStartedActivity.class, started.getClass());
        // The client cancels while the ride screen is open, so only the ride screen's poll can
        // notice it.
        api("DELETE", "/orders/" + key, client[0], client[1], null);
        idle(15);
        Activity home = next();
        assertEquals(DriverMainActivity.class, home.getClass());
        assertTrue(started.isFinishing());
        assertEquals("Ooops !\nLe client vient d’annuler la commande.", popupText());
    }

    @Test
    public void waitForPaymentRefreshThenRecordCashAndGoAvailable() {
        String key = ride(49.0, "waiting", "running", "arrived");
        // Setting a price of 1800 moves the order to the payment step, so launching lands on the
        // wait-for-payment screen.
        driverApi("POST", "/orders/" + key + "/price", "{\"price\":1800}");
        Activity wait = follow(launch());
        assertEquals(DriverPleaseWaitPaymentActivity.class, wait.getClass());
        wait.findViewById(R.id.refresh_button).performClick();
        settle();
        // A refresh before any payment shows a toast and stays on the same screen.
        assertEquals("Le paiement n'a pas encore été effectué.", toast());
        assertNull(next());
        wait.findViewById(R.id.payment_button).performClick();
        settle();
        JsonObject order = backend().order(key);
        assertEquals("terminated", order.get("status").getAsString());
        assertEquals("cash", order.getAsJsonObject("payment").get("mode").getAsString());
        Activity accepted = next();
        assertEquals(OrderDriverPaymentAcceptedActivity.class, accepted.getClass());
        // The driver is made unavailable just before the tap, so the availability checked
        // afterwards can only come from the button itself.
        driverApi("DELETE", "/driver/availability", null);
        accepted.findViewById(R.id.available_button).performClick();
        settle();
        assertEquals(DriverMainActivity.class, next().getClass());
        assertTrue(driverApi("GET", "/driver/registration", null).get("available").getAsBoolean());
    }

    @Test
    public void paymentAcceptedByPollOrRefreshThenUnavailableAndAccountShowsSales() {
        // The first payment is by card and is found by the poll, the false argument.
        Activity accepted = paidElsewhere(ride(40.0, "waiting", "running", "arrived"), 1250, "credit_card", false);
        assertEquals("Votre client vient d'effectuer le paiement en carte bleu.", popupText());
        accepted.findViewById(R.id.available_button).performClick();
        settle();
        assertEquals(DriverMainActivity.class, next().getClass());
        // A second ride is built by hand here, since ride would sign in a new driver and lose this
        // account's sales.
        String key = order(40.0);
        driverApi("POST", "/orders/" + key + "/ride", null);
        for (String step : new String[] {"waiting", "running", "arrived"}) {
            driverApi("PATCH", "/orders/" + key + "/ride", "{\"status\":\"" + step + "\"}");
        }
        // The second payment, by PayPal, is found by tapping refresh instead.
        accepted = paidElsewhere(key, 2000, "paypal", true);
        assertEquals("Votre client vient d'effectuer le paiement via PayPal.", popupText());
        accepted.findViewById(R.id.unavailable_button).performClick();
        settle();
        Activity home = next();
        assertEquals(DriverMainActivity.class, home.getClass());
        assertFalse(driverApi("GET", "/driver/registration", null).get("available").getAsBoolean());
        home.findViewById(R.id.account_sub_view).performClick();
        Activity account = next();
        assertEquals(DriverAccountActivity.class, account.getClass());
        assertEquals("Jean Martin", text(account, R.id.driver_name));
        // Two paid rides give a history count of 2, and the two prices 1250 and 2000 sum to 3250,
        // shown as 32,50 € for both day and month.
        assertEquals("2", text(account, R.id.history_value));
        // Ordinary, non-breaking and narrow non-breaking spaces are all turned into plain spaces,
        // so the check does not depend on which space the currency format puts before the euro
        // sign.
        assertEquals("32,50 €", text(account, R.id.day_stats_value).replaceAll("[\\s\u00a0\u202f]", " "));
        assertEquals("32,50 €", text(account, R.id.month_stats_value).replaceAll("[\\s\u00a0\u202f]", " "));
    }

    /** The driver waits on the payment screen while the client pays by card or PayPal; seen by the poll or by refresh. */
    private Activity paidElsewhere(String key, int price, String mode, boolean refresh) {
        // Setting the price first puts the order in the payment step, so the launch below lands on
        // the wait screen.
        driverApi("POST", "/orders/" + key + "/price", "{\"price\":" + price + "}");
        Activity wait = follow(launch());
        assertEquals(DriverPleaseWaitPaymentActivity.class, wait.getClass());
        // The client pays through the API for the given mode and amount, so the driver app learns
        // of it only from the backend.
        api("POST", "/orders/" + key + "/payment", client[0], client[1], "{\"mode\":\"" + mode + "\",\"amount\":" + price
                + ",\"transaction_id\":\"PAY-1\",\"credit_card\":{\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"2030\"}}");
        // The refresh flag chooses how the payment is seen: the refresh button, or idling long
        // enough for the screen's poll.
        if (refresh) {
            wait.findViewById(R.id.refresh_button).performClick();
            settle();
        } else {
            idle(10);
        }
        Activity accepted = next();
        assertEquals(OrderDriverPaymentAcceptedActivity.class, accepted.getClass());
        return accepted;
    }

    @Test
    public void mapModeAndMapOptions() {
        signedInDriver();
        Activity home = home();
        MapView mapView = (MapView) home.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // Traffic is on at first, since all map options start checked.
        assertTrue(mapView.getMap().isTrafficEnabled());
        home.findViewById(R.id.map_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Each of the three option switches must start on and is turned off here.
        for (int id : new int[] {R.id.favorite_switch, R.id.poi_switch, R.id.traffic_switch}) {
            assertTrue(((ToggleButton) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        // Only OK applies the switches: the dialog closes and traffic is off on the map.
        settings.findViewById(R.id.dialogButtonOK).performClick();
        settle();
        assertFalse(settings.isShowing());
        assertFalse(mapView.getMap().isTrafficEnabled());
        home.findViewById(R.id.map_setting).performClick();
        settings = ShadowDialog.getLatestDialog();
        // Reopening the settings shows the saved state, so every switch is now off.
        for (int id : new int[] {R.id.favorite_switch, R.id.poi_switch, R.id.traffic_switch}) {
            assertFalse(((ToggleButton) settings.findViewById(id)).isChecked());
        }
        // The toggle swaps the map for the driving-mode layout, and its label then names the mode
        // the next tap goes to.
        home.findViewById(R.id.view_toggle_button).performClick();
        assertEquals(View.GONE, mapView.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.driving_mode_layout).getVisibility());
        assertEquals("CARTE", text(home, R.id.view_toggle_label));
        android.content.SharedPreferences saved = home.getSharedPreferences("mirotix_settings_preferences", 0);
        for (String key : new String[] {"show_map", "show_favorites", "show_poi", "show_traffic"}) {
            // The default of true means a false here can only come from a stored value, for
            // show_map as well as the three options.
            assertFalse(key, saved.getBoolean(key, true));
        }
        home.findViewById(R.id.view_toggle_button).performClick();
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals("CONDUITE", text(home, R.id.view_toggle_label));
        // The default is false this time, so true proves the return to the map was saved.
        assertTrue(saved.getBoolean("show_map", false));
    }

    private void signedInDriver() {
        // A new driver account per test keeps each test's orders, car and sales apart.
        driver = newAccount("driver");
        signIn("driver", driver);
    }

    private void availableDriver(double lat) {
        signedInDriver();
        at(lat);
        driverApi("POST", "/driver/availability", null);
        // The position is sent through the API as well as set on the device, so the backend can
        // match the driver to nearby orders at once.
        driverApi("POST", "/driver/positions", "{\"type\":\"position\",\"location\":{\"position\":"
                + position(lat, 40.0) + "}}");
    }

    /** An order accepted by a new available driver, then moved through the given steps. */
    private String ride(double lat, String... steps) {
        // The driver is made available at the same latitude as the order, so the order is in range
        // when it is accepted.
        availableDriver(lat);
        String key = order(lat);
        driverApi("POST", "/orders/" + key + "/ride", null);
        // The steps are applied in the order given, for example waiting, running, arrived, and
        // each PATCH moves the ride one phase on.
        for (String step : steps) {
            driverApi("PATCH", "/orders/" + key + "/ride", "{\"status\":\"" + step + "\"}");
        }
        return key;
    }

    private String order(double lat) {
        // Each call makes a new client, so the client field always owns the latest order.
        client = newAccount("client");
        // The pickup sits 0.01 and the drop-off 0.05 degrees of latitude north of the given
        // latitude, both at longitude 40.0, and the new order's key is returned.
        return api("POST", "/orders", client[0], client[1], "{\"comment\":\"\",\"start\":" + place("1 rue de la Gare", lat + 0.01)
                + ",\"finish\":" + place("2 place du Port", lat + 0.05) + "}").get("key").getAsString();
    }

    /**
     * Builds the JSON for an address with a fixed zip code and city, plus a position at longitude
     * 40.0.
     */
    private static String place(String street, double lat) {
        return "{\"type\":\"position\",\"location\":{\"address\":{\"street\":\"" + street
                + "\",\"zip_code\":\"75001\",\"city\":\"Ville\"},\"position\":" + position(lat, 40.0) + "}}";
    }

    /**
     * Doubles are joined with string concatenation, so 44.01 is written as 44.01.
     */
    private static String position(double lat, double lng) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng + "}";
    }

    /**
     * Sets the shadow location manager's last known GPS fix at longitude 40.0, matching the orders
     * and the surroundings query, stamped with the current time.
     */
    private static void at(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(40.0);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private JsonObject driverApi(String method, String path, String json) {
        return api(method, path, driver[0], driver[1], json);
    }

    private JsonObject car() {
        // The car object of the registration; once unlinked it has no title member.
        return driverApi("GET", "/driver/registration", null).getAsJsonObject("car");
    }

    private boolean driverNear(double lat) {
        // Surroundings markers name drivers as "driver-" followed by the registration key, so the
        // key is built the same way to match.
        String key = "driver-" + driverApi("GET", "/driver/registration", null).get("key").getAsString();
        // The lookup is made as a client, creating one when no order has yet, with a radius of 0.1
        // around the given latitude and longitude 40.0.
        for (JsonElement marker : api("GET", "/surroundings?latitude=" + lat + "&longitude=40.0&radius=0.1", client()[0], client()[1], null)
                .getAsJsonArray("markers")) {
            if (key.equals(marker.getAsJsonObject().get("key").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private String[] client() {
        // Creates the client only when none exists, so a client from order is reused rather than
        // replaced.
        if (client == null) {
            client = newAccount("client");
        }
        return client;
    }

    /** Taps the button that shows this word (its label sits inside the clickable layout). */
    private static void tap(Activity activity, String word) {
        View view = byText(activity, word);
        // Climbs from the label to the first clickable ancestor, which is the view that gets the
        // click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static Activity home() {
        // The launch is followed to whichever screen the app finally opens, and it must be the
        // driver home.
        Activity home = follow(launch());
        assertEquals(DriverMainActivity.class, home.getClass());
        return home;
    }

    private static Dialog carPopup() {
        // Returns the first shown dialog that is still open and holds the car list, or null when
        // there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.choose_car_listview) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static String popupText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first, so the latest popup wins when several have been
        // shown.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            TextView text = dialog.findViewById(R.id.popup_text);
            // A popup must show both the text and the image, which sets it apart from the car and
            // map-settings dialogs.
            if (dialog.isShowing() && text != null && dialog.findViewById(R.id.popup_image) != null) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
