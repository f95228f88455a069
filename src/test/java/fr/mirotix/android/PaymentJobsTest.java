/*
 * Takes a client through paying for and closing a finished ride under Robolectric. owed uses the
 * backend API to set up an arrived ride priced at 1250 cents and signs its client in, so launching
 * the app lands on payment-mode choice. Tests then pay with credits, a typed or scanned card,
 * PayPal or cash, handing results between screens by hand with returned or receiveResult. They
 * check both the screens reached and what the backend stores for the order or the client's
 * registration. The after-payment steps follow: ride rating, invoice request, app rating,
 * favourite addresses, and buying credits by offer or custom amount.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.toast;
import static fr.mirotix.android.AppTestSupport.api;
import static fr.mirotix.android.AppTestSupport.backend;
import static fr.mirotix.android.AppTestSupport.byText;
import static fr.mirotix.android.AppTestSupport.follow;
import static fr.mirotix.android.AppTestSupport.launch;
import static fr.mirotix.android.AppTestSupport.newAccount;
import static fr.mirotix.android.AppTestSupport.next;
import static fr.mirotix.android.AppTestSupport.settle;
import static fr.mirotix.android.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import io.card.payment.CardIOActivity;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Location;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Order;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /** An owed order of 12,50 € for a new client (signed in) at this latitude: {key, client login, token, driver login, token}. */
    private static String[] owed(double lat) {
        String[] d = newAccount("driver"), c = newAccount("client");
        String pos = "{\"latitude\":" + lat + ",\"longitude\":30.0}";
        // The driver's position and availability are set before the order is posted, and
        // availability is withdrawn once the ride is taken.
        api("POST", "/driver/positions", d[0], d[1], "{\"type\":\"position\",\"location\":{\"position\":" + pos + "}}");
        api("POST", "/driver/availability", d[0], d[1], "{}");
        String key = api("POST", "/orders", c[0], c[1], "{\"comment\":\"t3\",\"start\":{\"type\":\"position\",\"location\":{\"address\":"
                + "{\"street\":\"1 rue du Port\",\"zip_code\":\"13002\",\"city\":\"Marseille\"},\"position\":" + pos + "}}}")
                .get("key").getAsString();
        api("POST", "/orders/" + key + "/ride", d[0], d[1], "{}");
        api("DELETE", "/driver/availability", d[0], d[1], null);
        // The statuses are sent in this order, then the price of 1250 leaves the order owed, which
        // shows as 12,50 €.
        for (String s : new String[] {"waiting", "running", "arrived"}) {
            api("PATCH", "/orders/" + key + "/ride", d[0], d[1], "{\"status\":\"" + s + "\"}");
        }
        // The client is signed in last, after all driver calls, so the next launch runs as this
        // client.
        api("POST", "/orders/" + key + "/price", d[0], d[1], "{\"price\":1250}");
        signIn("client", c);
        return new String[] {key, c[0], c[1], d[0], d[1]};
    }

    private static void recordCash(String[] o) {
        // The driver, not the client, records cash for the full 1250, using the driver credentials
        // in slots 3 and 4.
        api("POST", "/orders/" + o[0] + "/payment", o[3], o[4], "{\"mode\":\"cash\",\"amount\":1250}");
    }

    /** Hands a finished screen's result back to the screen that started it for one: whether that one then closes. */
    private static boolean returned(Activity caller, Activity called) {
        assertTrue(called.isFinishing());
        // The result is delivered by hand: the called screen's original intent, result code and
        // data are passed to the caller's result handler, and the caller's finishing state
        // afterwards is the answer.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        return caller.isFinishing();
    }

    private static Activity choosePaymentMode() {
        // Valid only right after owed, whose owed order routes the launcher to payment-mode
        // choice.
        Activity screen = follow(launch());
        assertEquals(ChoosePaymentModeActivity.class, screen.getClass());
        return screen;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private static Activity click(Activity a, int id) {
        tap(a, id);
        // Returns the next started screen, or null when the click started none, which the
        // refused-card and missing-offer checks rely on.
        return next();
    }

    private static String text(Activity a, int id) {
        // French number formatting can put no-break or narrow no-break spaces between groups or
        // before the euro sign; both become plain spaces so expected texts can use ordinary
        // spaces.
        return ((TextView) a.findViewById(id)).getText().toString().replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static String dialogText() {
        // Text of the latest dialog's popup_text view; this fails with a NullPointerException if
        // no dialog was shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.popup_text)).getText().toString();
    }

    private static Intent nextIntent() {
        // Pops the next queued activity intent, used for screens the test starts itself or that
        // belong to other apps.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static JsonObject order(String[] o) {
        // The backend's stored JSON for the order key in slot 0.
        return backend().order(o[0]);
    }

    /** The screen after a cash payment the driver records. */
    private static Activity paid(double lat) {
        String[] o = owed(lat);
        // Choosing cash opens the wait screen; once the driver records payment, refresh moves on
        // to the after-payment screen.
        Activity wait = click(choosePaymentMode(), R.id.cash_button);
        recordCash(o);
        Activity after = click(wait, R.id.refresh_button);
        assertEquals(OrderClientAfterPaymentActivity.class, after.getClass());
        return after;
    }

    private static void card(Activity a, String number) {
        // Fills the card form with the given number plus a fixed expiry of 12/2030, code 123 and
        // holder name; in these tests a number ending in 1111 is accepted and one ending in 1112
        // is refused.
        type(a, R.id.card_number, number);
        type(a, R.id.card_month, "12");
        type(a, R.id.card_year, "2030");
        type(a, R.id.card_crypto, "123");
        type(a, R.id.card_firstname, "Jean");
        type(a, R.id.card_lastname, "Martin");
    }

    @Test
    public void choosePaymentModeShowsAmountAndMovesOnWhenTerminated() {
        String[] o = owed(40);
        Activity choose = choosePaymentMode();
        // 1250 cents appear as 12,50 € in the total label.
        assertEquals("Montant total à régler : 12,50 €", text(choose, R.id.order_price));
        recordCash(o);
        // With no click at all, idling the main looper for 15 seconds lets the payment screen
        // notice the recorded cash and move on, showing the thank-you dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        settle();
        Activity after = next();
        assertEquals(OrderClientAfterPaymentActivity.class, after.getClass());
        assertTrue(dialogText().startsWith("Merci !"));
    }

    @Test
    public void payWithPointsWhenEnoughAndBuyWhenTooFew() {
        String[] o = owed(41);
        // Buying 3000 credits gives 30,00 €, which covers the 12,50 € owed, so the buy layout
        // stays hidden.
        api("POST", "/client/credits", o[1], o[2], "{\"mode\":\"credit_card\",\"amount\":3000,\"credit_card\":"
                + "{\"number\":\"4111111111111111\",\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\"}}");
        Activity choose = choosePaymentMode();
        Activity points = click(choose, R.id.points_mirotix_button);
        assertEquals(OrderPayWithMirotixPointsActivity.class, points.getClass());
        assertEquals("30,00 €", text(points, R.id.wallet_amount));
        assertEquals("12,50 €", text(points, R.id.order_price));
        assertEquals(View.GONE, points.findViewById(R.id.buy_credits_layout).getVisibility());
        assertEquals(OrderClientAfterPaymentActivity.class, click(points, R.id.payment_button).getClass());
        // Handing the points screen's result back closes payment choice.
        assertTrue(returned(choose, points));
        assertEquals("credits", order(o).getAsJsonObject("payment").get("mode").getAsString());
        // The balance after paying is 3000 − 1250 = 1750.
        assertEquals(1750, api("GET", "/client/registration", o[1], o[2], null).getAsJsonObject("credit").get("balance").getAsInt());

        // A second client with no credits sees a red wallet of 0,00 €, the buy layout shown and
        // the pay button hidden; the buy button opens the credits purchase.
        String[] poor = owed(41);
        points = click(choosePaymentMode(), R.id.points_mirotix_button);
        TextView wallet = points.findViewById(R.id.wallet_amount);
        assertEquals("0,00 €", text(points, R.id.wallet_amount));
        assertEquals(points.getResources().getColor(R.color.mirotix_red), wallet.getCurrentTextColor());
        assertEquals(View.VISIBLE, points.findViewById(R.id.buy_credits_layout).getVisibility());
        assertEquals(View.GONE, points.findViewById(R.id.payment_button).getVisibility());
        assertEquals(BuyMirotixCreditsActivity.class, click(points, R.id.buy_credits_button).getClass());
    }

    @Test
    public void payByCardTypedThenScanned() throws Exception {
        // Makes starting an activity that the manifest does not declare fail, so the card-scan
        // launch below shows that screen is declared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[] o = owed(42);
        Activity choose = choosePaymentMode();
        Activity pay = click(choose, R.id.credit_card_button);
        assertEquals(OrderPayWithCreditCardActivity.class, pay.getClass());
        assertEquals("12,50 €", text(pay, R.id.course_amount));
        card(pay, "4111 1111 1111 1112");
        // For a refused card no screen starts, a toast reports the refusal and the order stays
        // owed.
        assertNull(click(pay, R.id.payment_button));
        assertEquals("Carte refusée", toast());
        assertEquals("owed", order(o).get("status").getAsString());

        // The scan button launches the card scanner; its result is fed back by hand, and the
        // scanned 16 digits appear in groups of four.
        pay.findViewById(R.id.scan_card_button).performClick();
        Intent scan = nextIntent();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new io.card.payment.CreditCard("4111111111111111", 0, 0, null, null, null));
        shadowOf(pay).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, result);
        assertEquals("4111 1111 1111 1111", text(pay, R.id.card_number));
        assertEquals(OrderClientAfterPaymentActivity.class, click(pay, R.id.payment_button).getClass());
        assertTrue(returned(choose, pay));
        // A successful card payment records mode credit_card and the full 1250.
        JsonObject payment = order(o).getAsJsonObject("payment");
        assertEquals("credit_card", payment.get("mode").getAsString());
        assertEquals(1250, payment.get("amount").getAsInt());
    }

    @Test
    public void payWithPaypalCancelledThenConfirmed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[] o = owed(43);
        Activity choose = choosePaymentMode();
        // Opening payment choice starts the PayPal service, which must resolve through the package
        // manager.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
        assertNotNull(choose.getPackageManager().resolveService(service, 0));
        tap(choose, R.id.paypal_button);
        Intent paypal = nextIntent();
        assertEquals(PaymentActivity.class.getName(), paypal.getComponent().getClassName());
        PayPalPayment asked = paypal.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // The requested amount must equal 12.5; compareTo ignores scale, so 12.50 passes too.
        assertEquals(0, new BigDecimal("12.5").compareTo(new BigDecimal(asked.toJSONObject().getString("amount"))));
        // A cancelled PayPal result shows the failure toast and leaves the order owed.
        shadowOf(choose).receiveResult(paypal, Activity.RESULT_CANCELED, null);
        assertEquals("Le paiement a échoué. Veuillez choisir un autre moyen de paiement", toast());
        assertEquals("owed", order(o).get("status").getAsString());

        tap(choose, R.id.paypal_button);
        paypal = nextIntent();
        // The confirmation is built through declared constructors made accessible; its approved
        // proof carries payment id PAY-T3-30, which the backend must store as transaction_id.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        PaymentConfirmation confirm = confirmation.newInstance("mock", asked, proof.newInstance("approved", "PAY-T3-30", "2026-12-16T18:00:00Z", "sale", "TX-1"));
        shadowOf(choose).receiveResult(paypal, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirm));
        settle();
        assertEquals(OrderClientAfterPaymentActivity.class, next().getClass());
        JsonObject payment = order(o).getAsJsonObject("payment");
        assertEquals("paypal", payment.get("mode").getAsString());
        assertEquals("PAY-T3-30", payment.get("transaction_id").getAsString());
    }

    @Test
    public void payCashAndWaitForTheDriver() {
        String[] o = owed(44);
        Activity choose = choosePaymentMode();
        // Choosing cash opens the wait screen, and refreshing before the driver records payment
        // starts nothing.
        Activity wait = click(choose, R.id.cash_button);
        assertEquals(ClientPleaseWaitPaymentActivity.class, wait.getClass());
        assertNull(click(wait, R.id.refresh_button));
        recordCash(o);
        assertEquals(OrderClientAfterPaymentActivity.class, click(wait, R.id.refresh_button).getClass());
        // After the driver records cash, refresh reaches the after-payment screen with its
        // thank-you dialog and closes payment choice.
        assertTrue(returned(choose, wait));
        assertTrue(dialogText().startsWith("Merci !"));
        assertEquals("cash", order(o).getAsJsonObject("payment").get("mode").getAsString());
    }

    @Test
    public void rateTheRide() {
        Activity after = paid(45);
        // The key comes from the order extra the after-payment screen received; rating 4 and the
        // comment are stored on that order when moving on to app rating.
        String key = ((fr.mirotix.android.domain.Order) after.getIntent().getSerializableExtra("order")).key;
        ((RatingBar) after.findViewById(R.id.rating)).setRating(4);
        type(after, R.id.comment, "Très bien");
        assertEquals(RateApplicationActivity.class, click(after, R.id.next_step_button).getClass());
        JsonObject order = backend().order(key);
        assertEquals(4, order.get("rating_score").getAsInt());
        assertEquals("Très bien", order.get("rating_comment").getAsString());
    }

    @Test
    public void rideRatingDecidesTheNextScreen() {
        Activity after = paid(46);
        // The same intent is kept so that the after-payment screen can be reopened for the same
        // order several times.
        Intent again = after.getIntent();
        String key = ((fr.mirotix.android.domain.Order) again.getSerializableExtra("order")).key;
        // On the first pass with no stars, the app-rating screen opens and a score of 0 is stored.
        assertEquals(RateApplicationActivity.class, click(after, R.id.next_step_button).getClass());
        assertEquals(0, backend().order(key).get("rating_score").getAsInt());
        // Every later pass on this order, with a comment only, with two stars, or with five stars
        // after is_rated is set, opens favourites instead, and each pass overwrites the stored
        // rating fields.
        after = AppTestSupport.start(again);
        type(after, R.id.comment, "Sans étoiles");
        assertEquals(AddAddressToFavoriteActivity.class, click(after, R.id.next_step_button).getClass());
        assertEquals("Sans étoiles", backend().order(key).get("rating_comment").getAsString());
        after = AppTestSupport.start(again);
        ((RatingBar) after.findViewById(R.id.rating)).setRating(2);
        assertEquals(AddAddressToFavoriteActivity.class, click(after, R.id.next_step_button).getClass());
        assertEquals(2, backend().order(key).get("rating_score").getAsInt());
        after.getSharedPreferences("mirotix_rate_preferences", 0).edit().putBoolean("is_rated", true).commit();
        after = AppTestSupport.start(again);
        ((RatingBar) after.findViewById(R.id.rating)).setRating(5);
        assertEquals(AddAddressToFavoriteActivity.class, click(after, R.id.next_step_button).getClass());
        assertEquals(5, backend().order(key).get("rating_score").getAsInt());
    }

    @Test
    public void askForAnInvoice() {
        Activity after = paid(47);
        String key = ((fr.mirotix.android.domain.Order) after.getIntent().getSerializableExtra("order")).key;
        // The invoice form prefills the email with the client's login, which is then sent as the
        // bill email.
        Activity bill = click(after, R.id.yes_facture_button);
        assertEquals(OrderFacturationActivity.class, bill.getClass());
        String login = text(bill, R.id.facture_email);
        type(bill, R.id.facture_company, "ACME");
        type(bill, R.id.facture_address, "2 quai Sud");
        type(bill, R.id.facture_zipcode, "13001");
        type(bill, R.id.facture_city, "Marseille");
        type(bill, R.id.facture_country, "France");
        // Sending starts a fresh after-payment screen with its invoice offer hidden, and the
        // screen that asked for the invoice closes once the result is handed back.
        Activity back = click(bill, R.id.send_facture_button);
        assertEquals(OrderClientAfterPaymentActivity.class, back.getClass());
        assertTrue(returned(after, bill));
        assertEquals(View.GONE, back.findViewById(R.id.facture_layout).getVisibility());
        JsonObject sent = backend().order(key).getAsJsonObject("bill");
        assertEquals("ACME", sent.get("company").getAsString());
        assertEquals(login, sent.get("email").getAsString());
        assertEquals("13001", sent.getAsJsonObject("address").get("zip_code").getAsString());
    }

    @Test
    public void rateTheApp() {
        Activity rate = click(paid(48), R.id.next_step_button);
        assertEquals(RateApplicationActivity.class, rate.getClass());
        // Yes to app rating starts two screens in order, the store page for this package and then
        // favourites, and stores is_rated.
        rate.findViewById(R.id.yes_rate_button).performClick();
        Intent store = nextIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=fr.mirotix.android", store.getDataString());
        assertEquals(AddAddressToFavoriteActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(rate.getSharedPreferences("mirotix_rate_preferences", 0).getBoolean("is_rated", false));
    }

    @Test
    public void saveTheDepartureAsFavorite() {
        Activity rate = click(paid(49), R.id.next_step_button);
        // No to app rating goes straight to favourites, which shows the departure as the street,
        // then the zip code and city, and hides the arrival because the order has no finish.
        Activity fav = click(rate, R.id.no_rate_button);
        assertEquals(AddAddressToFavoriteActivity.class, fav.getClass());
        assertEquals("1 rue du Port", text(fav, R.id.departure_address_first));
        assertEquals("13002 Marseille", text(fav, R.id.departure_address_second));
        assertEquals(View.GONE, fav.findViewById(R.id.arrival_layout).getVisibility());
        // Credentials of the signed-in client, read back from the stored preferences.
        String[] me = {fav.getSharedPreferences("mirotix_preferences", 0).getString("X-Auth-Login", ""),
                fav.getSharedPreferences("mirotix_preferences", 0).getString("X-Auth-Token", "")};
        // The departure star toggles: the first click saves it as a favourite and the second
        // removes it, leaving none.
        click(fav, R.id.departure_favorite);
        JsonObject saved = api("GET", "/client/registration", me[0], me[1], null).getAsJsonArray("favorites").get(0).getAsJsonObject();
        assertEquals("1 rue du Port", saved.getAsJsonObject("location").getAsJsonObject("address").get("street").getAsString());
        click(fav, R.id.departure_favorite);
        assertEquals(0, api("GET", "/client/registration", me[0], me[1], null).getAsJsonArray("favorites").size());

        // With a finish address, the arrival is offered too, and its own address is added, then removed.
        Order ride = (Order) fav.getIntent().getSerializableExtra("order");
        ride.finish = new Marker();
        ride.finish.type = "position";
        ride.finish.location = new Location();
        ride.finish.location.address = new Address();
        ride.finish.location.address.street = "9 quai Sud";
        ride.finish.location.address.zipCode = "13007";
        ride.finish.location.address.city = "Marseille";
        // The arrival reuses the start position, so only its address differs.
        ride.finish.location.position = ride.start.location.position;
        // A new favourites screen is started directly with the edited order, and it now offers the
        // arrival star, which toggles in the same way.
        Activity both = AppTestSupport.start(new Intent(fav, AddAddressToFavoriteActivity.class).putExtra("order", ride));
        assertEquals(View.VISIBLE, both.findViewById(R.id.arrival_favorite).getVisibility());
        click(both, R.id.arrival_favorite);
        saved = api("GET", "/client/registration", me[0], me[1], null).getAsJsonArray("favorites").get(0).getAsJsonObject();
        assertEquals("9 quai Sud", saved.getAsJsonObject("location").getAsJsonObject("address").get("street").getAsString());
        click(both, R.id.arrival_favorite);
        assertEquals(0, api("GET", "/client/registration", me[0], me[1], null).getAsJsonArray("favorites").size());

        // Finish returns to the main screen.
        fav.findViewById(R.id.finish_button).performClick();
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void buyCreditsWithAnOfferOrACustomAmount() {
        // The owed order gives a path through the points screen to the credits purchase.
        String[] o = owed(50);
        Activity points = click(choosePaymentMode(), R.id.points_mirotix_button);
        Activity buy = click(points, R.id.buy_credits_button);
        assertEquals("CRÉDITS DISPONIBLES : 0,00 €", text(buy, R.id.balance));
        // Buying with neither an offer nor an amount starts nothing and asks for an offer; 12,5
        // written with a comma is refused as invalid, while 34.60 below is accepted.
        assertNull(click(buy, R.id.buy_points));
        assertEquals("Veuillez choisir une offre.", toast());
        type(buy, R.id.custom_amount, "12,5");
        assertNull(click(buy, R.id.buy_points));
        assertEquals("Veuillez saisir un montant valide.", toast());
        // The custom amount is cleared before the 30 € offer is picked.
        type(buy, R.id.custom_amount, "");

        byText(buy, "30 €").performClick();
        buy.findViewById(R.id.buy_points).performClick();
        // The pay screen is started by hand from the queued intent.
        Activity pay = AppTestSupport.start(nextIntent());
        assertEquals(PayMirotixCreditsWithCreditCardActivity.class, pay.getClass());
        assertEquals("30,00 €", text(pay, R.id.course_amount));
        card(pay, "4111111111111111");
        pay.findViewById(R.id.payment_button).performClick();
        settle();
        // Paying for credits by card hands back its result without closing the purchase screen,
        // which then shows the new balance of 30,00 €, stored as 3000.
        assertFalse(returned(buy, pay));
        settle();
        assertEquals("CRÉDITS DISPONIBLES : 30,00 €", text(buy, R.id.balance));
        assertEquals(3000, api("GET", "/client/registration", o[1], o[2], null).getAsJsonObject("credit").get("balance").getAsInt());

        // A custom amount written with a dot, 34.60, opens the card screen for 34,60 €, and the
        // purchase screen stays open.
        type(buy, R.id.custom_amount, "34.60");
        buy.findViewById(R.id.buy_points).performClick();
        assertEquals("34,60 €", text(AppTestSupport.start(nextIntent()), R.id.course_amount));
        assertFalse(buy.isFinishing());
    }
}
