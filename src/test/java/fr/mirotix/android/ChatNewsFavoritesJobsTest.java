/*
 * Drives the chat, news, favorites, referral, order history, bill, account and about screens end
 * to end under Robolectric, then checks both what the screens show and what the backend holds
 * afterwards. Each test makes fresh accounts with newAccount; slot 0 is the login and slot 1 the
 * token passed to every api call, as referee shows by putting an email and an authentication_token
 * there. Data is seeded through the private helpers at the bottom, and screens are reached by
 * chains of go, which clicks a view and asserts that an activity started. Money is compared only
 * after norm strips the spaces that French formatting puts around the euro sign.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.text;
import static fr.mirotix.android.AppTestSupport.toast;
import static fr.mirotix.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Places.class)
public class ChatNewsFavoritesJobsTest {

    /**
     * Shared address that location() puts into every seeded favorite, position and order; favorite
     * rows and the confirmation screen are expected to show its street, zip code and city.
     */
    private static final String PLACE = "\"address\":{\"street\":\"1 rue Haute\",\"zip_code\":\"75001\",\"city\":\"Paris\",\"country\":\"France\"}";

    @Test
    public void orderChatSendsAndReceives() {
        // The driver is placed at the order's latitude, 40.5.
        String[] c = newAccount("client"), d = driverAt(40.5);
        String key = order(c, 40.5);
        // The driver takes the ride and writes first, so the chat opens with one message already
        // in it.
        api("POST", "/orders/" + key + "/ride", d[0], d[1], null);
        api("POST", "/orders/" + key + "/messages", d[0], d[1], "{\"content\":\"J'arrive\"}");
        signIn("client", c);
        Activity flow = follow(launch());
        assertEquals(ClientOrderWorkflowActivity.class, flow.getClass());
        Activity chat = go(flow, R.id.chat_button);
        ListView list = chat.findViewById(R.id.main_listview);
        assertEquals(Arrays.asList("J'arrive"), column(list, R.id.message_content));
        // Sending while the message field is still empty is refused with a toast and adds no row.
        click(chat, R.id.send_button);
        assertEquals("Champ obligatoire manquant : content", toast());
        assertEquals(1, list.getAdapter().getCount());
        type(chat, R.id.message, "Je suis devant");
        click(chat, R.id.send_button);
        assertEquals(Arrays.asList("J'arrive", "Je suis devant"), column(list, R.id.message_content));
        assertEquals("", text(chat, R.id.message));
        // Row 0, the driver's message, is white and row 1, the client's own message, is light
        // green; getView with a null convertView builds each row fresh.
        assertEquals(Color.WHITE, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        assertEquals(Color.rgb(0xE3, 0xF2, 0xE6), ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        api("POST", "/orders/" + key + "/messages", d[0], d[1], "{\"content\":\"Vu\"}");
        // The driver's reply only reaches the list once main-looper time has moved on, so twenty
        // seconds are skipped before checking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        settle();
        assertEquals(Arrays.asList("J'arrive", "Je suis devant", "Vu"), column(list, R.id.message_content));
        // Exactly one push addressed to the driver carries the client's text, so a single send
        // does not notify twice.
        assertEquals(1, pushes(d[0], "Je suis devant"));
        // Ends the availability that driverAt opened for this driver.
        api("DELETE", "/driver/availability", d[0], d[1], null);
    }

    @Test
    public void supportChatFromContact() {
        String[] c = newAccount("client");
        // Account, then help, then its chat button lead to the support chat.
        Activity chat = go(go(go(home(c), R.id.account_sub_view), R.id.help_layout), R.id.chat_button);
        assertEquals(ServiceChatActivity.class, chat.getClass());
        type(chat, R.id.message, "Ma course n'apparaît pas");
        click(chat, R.id.send_button);
        ListView list = chat.findViewById(R.id.main_listview);
        assertEquals(Arrays.asList("Ma course n'apparaît pas"), column(list, R.id.message_content));
        // The support reply is written straight into the backend and then the local broadcast is
        // sent; the list is expected to reload on that broadcast, with no looper time advanced.
        backend().supportReply("client", c[0], "Nous regardons");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("service_message_notifications_broadcast"));
        settle();
        assertEquals(Arrays.asList("Ma course n'apparaît pas", "Nous regardons"), column(list, R.id.message_content));
        // The second row is labelled as the support service, not as the client.
        assertEquals("Service client", column(list, R.id.message_name).get(1));
    }

    @Test
    public void promotedNewsOnStart() {
        signIn("client", newAccount("client"));
        // The show_news extra makes this start show the promoted news in a dialog on top of the
        // client home.
        Activity home = follow(start(new Intent(app(), MainActivity.class).putExtra("show_news", true)));
        assertEquals(ClientMainActivity.class, home.getClass());
        Dialog news = ShadowDialog.getLatestDialog();
        assertEquals("Payez avec vos crédits", ((TextView) news.findViewById(R.id.title)).getText().toString());
        assertEquals("Rechargez votre compte", ((TextView) news.findViewById(R.id.popup_text)).getText().toString());
        // The dialog's more button opens the full article.
        news.findViewById(R.id.dialogButtonMore).performClick();
        Activity detail = next();
        assertEquals(NewsDetailActivity.class, detail.getClass());
        assertTrue(visibleTexts(detail).contains("Achetez des crédits par carte et réglez vos courses en un geste."));
    }

    @Test
    public void browseNewsOfTheProfile() {
        String[] d = newAccount("driver");
        signIn("driver", d);
        Activity newsList = go(follow(launch()), R.id.news_sub_view);
        assertEquals(NewsListActivity.class, newsList.getClass());
        ListView list = newsList.findViewById(R.id.main_listview);
        assertEquals(Arrays.asList("Nouveau barème"), column(list, R.id.news_title));
        // A click on row 0 opens that news item's detail screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = next();
        assertEquals(NewsDetailActivity.class, detail.getClass());
        assertTrue(visibleTexts(detail).contains("Vos ventes du jour, de la semaine et du mois sont dans votre compte."));
    }

    @Test
    public void favoritesWithDistancesAndOrderFromOne() {
        String[] c = newAccount("client");
        // The favorite sits at latitude 44.5, longitude 50.0 and the GPS position below at 44.5,
        // 50.1.
        favorite(c, "Maison", 44.5);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.5);
        here.setLongitude(50.1);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity favorites = favoritesOf(c);
        assertEquals(View.GONE, favorites.findViewById(R.id.no_favorite_layout).getVisibility());
        ListView list = favorites.findViewById(R.id.main_listview);
        View row = list.getAdapter().getView(0, null, list);
        // Both points share latitude 44.5, so the distance is 0.1° of longitude: about 111.32 km ×
        // cos 44.5° × 0.1 ≈ 111.32 × 0.713 × 0.1 ≈ 7.94 km, shown to one decimal with a French
        // comma as 7,9 km.
        assertEquals(Arrays.asList("Maison", "1 rue Haute 75001 Paris", "7,9 km"), texts(row.findViewById(R.id.favorite_display)));
        // A tap on the display pane swaps it for the take-order pane, and favorite_yes then starts
        // the order confirmation for that address.
        row.findViewById(R.id.favorite_display).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_take_order).getVisibility());
        row.findViewById(R.id.favorite_yes).performClick();
        Activity confirm = next();
        assertEquals(ClientOrderConfirmOrderActivity.class, confirm.getClass());
        assertTrue(visibleTexts(confirm).toString(), visibleTexts(confirm).contains("1 rue Haute, 75001 Paris"));
        // The row, recycled for a favorite, starts again on its display pane.
        list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_display).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.favorite_take_order).getVisibility());
    }

    @Test
    public void createFavoriteAfterAnAddressThatDoesNotGeocode() {
        String[] c = newAccount("client");
        Activity favorites = favoritesOf(c);
        // The add button leads to the create screen in add mode, titled for a new address.
        Activity create = go(favorites, R.id.favorite_add_button);
        assertEquals(CreateFavoriteActivity.class, create.getClass());
        assertTrue(visibleTexts(create).contains("AJOUTER UNE NOUVELLE ADRESSE"));
        type(create, R.id.address_edit, "Rue Inconnue");
        // Focus goes into the address field and later moves to the title field; that focus change
        // is what makes the screen look the address up, and this unknown street ends in the toast.
        create.findViewById(R.id.address_edit).requestFocus();
        type(create, R.id.favorite_title_text, "Bureau");
        create.findViewById(R.id.favorite_title_text).requestFocus();
        assertEquals("Adresse inconnue", toast());
        // With no resolved address the add is refused: nothing is saved and no screen starts.
        click(create, R.id.favorite_add_button);
        assertEquals("Adresse manquante", toast());
        assertEquals(0, client(c).getAsJsonArray("favorites").size());
        assertNull(next());

        // Tapping the address view reopens its edit field for a second try.
        create.findViewById(R.id.address_view).performClick();
        type(create, R.id.address_edit, "3 rue Neuve");
        create.findViewById(R.id.favorite_title_text).requestFocus();
        // The lookup fills the address view with street, zip code and city.
        assertEquals("3 rue Neuve, 20000 Lezhe", text(create, R.id.address_view));
        click(create, R.id.favorite_add_button);
        // Saving starts a new favorites list, and the saved record keeps the typed title and
        // street.
        assertEquals(FavoritesListActivity.class, next().getClass());
        JsonObject saved = client(c).getAsJsonArray("favorites").get(0).getAsJsonObject();
        assertEquals("Bureau", saved.get("title").getAsString());
        assertEquals("3 rue Neuve", saved.getAsJsonObject("location").getAsJsonObject("address").get("street").getAsString());
        // Back on the list the add button came from, the new favorite is there.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(favorites);
        // Restart and then start is the order Android calls them in when an activity comes back to
        // the foreground.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(favorites);
        settle();
        assertEquals(1, ((ListView) favorites.findViewById(R.id.main_listview)).getAdapter().getCount());
        assertEquals(View.GONE, favorites.findViewById(R.id.no_favorite_layout).getVisibility());
    }

    @Test
    public void editFavoriteRenamesAndMovesIt() {
        String[] c = newAccount("client");
        favorite(c, "Maison", 45.5);
        favorite(c, "Travail", 45.6);
        ListView list = favoritesOf(c).findViewById(R.id.main_listview);
        // longPress always acts on row 0, here the favorite saved first, Maison.
        Dialog options = longPress(list);
        options.findViewById(R.id.modify_button).performClick();
        Activity edit = next();
        assertEquals(CreateFavoriteActivity.class, edit.getClass());
        assertTrue(visibleTexts(edit).contains("MODIFIER UNE ADRESSE"));
        // The edit screen is filled from the stored record, its address joined by spaces.
        assertEquals("1 rue Haute 75001 Paris", text(edit, R.id.address_edit));
        assertEquals("Maison", text(edit, R.id.favorite_title_text));
        type(edit, R.id.favorite_title_text, "Chez moi");
        click(edit, R.id.favorite_add_button);
        // Saving returns to a fresh list, whose ListView replaces the old one for the second long
        // press.
        list = next().findViewById(R.id.main_listview);
        JsonArray saved = client(c).getAsJsonArray("favorites");
        assertEquals(2, saved.size());
        JsonObject first = saved.get(0).getAsJsonObject();
        assertEquals("Chez moi", first.get("title").getAsString());
        // Two favorites remain and the latitude is kept, so renaming edited the record in place
        // instead of adding one.
        assertEquals(45.5, first.getAsJsonObject("location").getAsJsonObject("position").get("latitude").getAsDouble(), 0);

        longPress(list).findViewById(R.id.modify_button).performClick();
        edit = next();
        // Focus goes into the address field before typing and then moves to the title field, so
        // the new street is looked up before saving.
        edit.findViewById(R.id.address_edit).requestFocus();
        type(edit, R.id.address_edit, "3 rue Neuve");
        edit.findViewById(R.id.favorite_title_text).requestFocus();
        click(edit, R.id.favorite_add_button);
        assertEquals(FavoritesListActivity.class, next().getClass());
        saved = client(c).getAsJsonArray("favorites");
        assertEquals(2, saved.size());
        first = saved.get(0).getAsJsonObject();
        assertEquals("Chez moi", first.get("title").getAsString());
        // Row 0 keeps its new title and now holds the new street, while the second favorite is
        // untouched and still second.
        assertEquals("3 rue Neuve", first.getAsJsonObject("location").getAsJsonObject("address").get("street").getAsString());
        assertEquals("Travail", saved.get(1).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void deleteFavorite() {
        String[] c = newAccount("client");
        favorite(c, "Maison", 46.5);
        ListView list = favoritesOf(c).findViewById(R.id.main_listview);
        // The delete button of the long-press dialog removes row 0 both from the screen and from
        // the backend.
        longPress(list).findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, client(c).getAsJsonArray("favorites").size());
    }

    @Test
    public void inviteFriends() {
        String[] c = newAccount("client");
        // Two referees are registered under this client, and only the second confirms the account.
        referee(c, "Paul", false);
        referee(c, "Anne", true);
        Activity invite = go(home(c), R.id.referee_sub_view);
        assertEquals(ClientRefereeActivity.class, invite.getClass());
        // The counts read 2 sponsored and 1 active, the confirmed referee.
        assertEquals("Vous avez parrainé 2 et 1 sont réellement actifs sur Mirotix!", text(invite, R.id.first_top_text));
        assertEquals("1 ACTIFS", text(invite, R.id.referee_active_number));
        click(invite, R.id.referee_email);
        // Email sharing goes through a chooser whose wrapped intent, under EXTRA_INTENT, carries
        // the subject.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rejoins-moi sur l'application", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(invite, R.id.referee_twitter);
        // Neither social app is installed in the test runtime, so each of these buttons ends in
        // its not-found toast.
        assertEquals("Application Twitter introuvable", toast());
        click(invite, R.id.referee_facebook);
        assertEquals("Application Facebook introuvable", toast());
        click(invite, R.id.referee_sms);
        Intent sms = started();
        // The SMS intent carries only the sms: scheme as data and the invitation text in sms_body.
        assertEquals("sms:", sms.getDataString());
        assertEquals("Inscris-toi avec mon email comme parrain !", sms.getStringExtra("sms_body"));
    }

    @Test
    public void refereesListAndResend() {
        String[] c = newAccount("client");
        String paul = referee(c, "Paul", false);
        referee(c, "Anne", true);
        Activity referees = go(go(home(c), R.id.account_sub_view), R.id.referee_layout);
        ListView list = referees.findViewById(R.id.main_listview);
        // Rows follow registration order, each with its status.
        assertEquals(Arrays.asList("Paul Martin", "Anne Martin"), column(list, R.id.referee_name));
        assertEquals(Arrays.asList("Invitation en attente", "Inscrit"), column(list, R.id.referee_status));
        // Tapping the confirmed referee starts nothing; only a pending invitation opens the resend
        // screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertNull(started());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = next();
        assertEquals("Etes-vous sûr de vouloir renvoyer l'invitation à Paul Martin ?", text(detail, R.id.referee_subtitle));
        // The invitation count taken before resending is the index at which the new invitation is
        // expected.
        int sent = backend().invitations().size();
        click(detail, R.id.yes_button);
        assertEquals("Invitation renvoyée !", toast());
        List<JsonObject> invitations = backend().invitations();
        assertEquals(sent + 1, invitations.size());
        assertEquals(paul, invitations.get(sent).get("email").getAsString());
    }

    @Test
    public void driverInvitesADriver() {
        String[] d = newAccount("driver");
        signIn("driver", d);
        Activity invite = go(follow(launch()), R.id.referee_sub_view);
        assertEquals(DriverRefereeActivity.class, invite.getClass());
        type(invite, R.id.first_name_text, "Luc");
        type(invite, R.id.last_name_text, "Petit");
        type(invite, R.id.identifiant_text, "luc.petit");
        click(invite, R.id.send_button);
        // An identifier that is not an email address is rejected with a toast before anything is
        // sent.
        assertEquals("Email incorrect", toast());
        // nanoTime makes the email differ on each run.
        String email = "luc" + System.nanoTime() + "@mirotix.test";
        type(invite, R.id.identifiant_text, email);
        click(invite, R.id.send_button);
        assertEquals("Invitation envoyée", toast());
        JsonObject sent = last(backend().invitations());
        assertEquals(email, sent.get("email").getAsString());
        assertEquals("Luc", sent.get("first_name").getAsString());
        // The invitation is recorded as sent from driver: followed by the driver's login.
        assertEquals("driver:" + d[0], sent.get("from").getAsString());
    }

    @Test
    public void orderHistoryFilterAndInvoice() throws Exception {
        String[] c = newAccount("client");
        // An offer window of one second plus a 1.1 s sleep lets this first order expire without a
        // driver; finally restores the 120 s window even if ordering throws, so later orders get
        // the usual window.
        backend().setOfferSeconds(1);
        try {
            order(c, 42.5);
            Thread.sleep(1100);
        } finally {
            backend().setOfferSeconds(120);
        }
        // A second, completed ride is the only one counted in the statistics and listed, at 1250
        // cents shown as 12,50€.
        String key = ride(c, 41.5);
        Activity history = go(home(c), R.id.orders_sub_view);
        assertEquals(OrdersHistoryActivity.class, history.getClass());
        assertTrue(text(history, R.id.stat_text).startsWith("1 courses effectuées depuis "));
        ListView list = history.findViewById(R.id.main_listview);
        assertEquals(Arrays.asList("12,50€"), norm(column(list, R.id.history_price)));
        // A street that no order has filters the list down to nothing; await waits until the
        // filter has applied.
        type(history, R.id.search_bar, "rue basse");
        await(() -> list.getAdapter().getCount() == 0);
        // The key, parsed as a number and zero-padded to six digits (key 42 becomes 000042), is
        // expected to match exactly one row; parseInt throws if the key is not numeric.
        type(history, R.id.search_bar, String.format("%06d", Integer.parseInt(key)));
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        TextView bill = row.findViewById(R.id.history_bill_button);
        assertEquals("Télécharger la facture", bill.getText().toString());
        bill.performClick();
        // The bill button is expected to save the PDF named after the order's bill number and open
        // it.
        assertDownloaded(backend().order(key).getAsJsonObject("bill").get("number").getAsString());
    }

    @Test
    public void downloadInvoiceFromBills() throws IOException {
        String[] c = newAccount("client");
        String key = ride(c, 43.5);
        String number = backend().order(key).getAsJsonObject("bill").get("number").getAsString();
        Activity bills = go(go(home(c), R.id.account_sub_view), R.id.facture_layout);
        assertEquals(BillListActivity.class, bills.getClass());
        assertEquals(View.GONE, bills.findViewById(R.id.no_bill_layout).getVisibility());
        ListView list = bills.findViewById(R.id.main_listview);
        assertEquals(Arrays.asList("FACT. " + number), column(list, R.id.bill_number));
        assertEquals(Arrays.asList("12,50€"), norm(column(list, R.id.bill_price)));
        // The Download folder under external storage is made before the click, since
        // assertDownloaded looks for the file there.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertDownloaded(number);

        // A fresh client with no rides sees the empty-bills layout and an empty list.
        bills = go(go(home(newAccount("client")), R.id.account_sub_view), R.id.facture_layout);
        assertEquals(View.VISIBLE, bills.findViewById(R.id.no_bill_layout).getVisibility());
        assertEquals(0, ((ListView) bills.findViewById(R.id.main_listview)).getCount());
    }

    @Test
    public void clientAccountSummary() {
        String[] c = newAccount("client");
        favorite(c, "Maison", 47.5);
        // 2500 cents of credit bought by card show as 25,00€; the account also counts its one
        // favorite.
        api("POST", "/client/credits", c[0], c[1], "{\"mode\":\"credit_card\",\"amount\":2500,\"credit_card\":{\"number\":\"4111111111111111\","
                + "\"month\":\"12\",\"year\":\"2030\",\"cvv\":\"123\",\"first_name\":\"Jean\",\"last_name\":\"Martin\"}}");
        Activity account = go(home(c), R.id.account_sub_view);
        assertEquals(ClientAccountActivity.class, account.getClass());
        assertEquals("Jean Martin", text(account, R.id.client_name));
        assertEquals("25,00€", norm(text(account, R.id.credit_value)));
        assertEquals("0", text(account, R.id.history_value));
        assertEquals("0", text(account, R.id.facture_value));
        assertEquals("1", text(account, R.id.favori_value));
        assertEquals("0", text(account, R.id.referee_value));
        assertEquals("0,00€", norm(text(account, R.id.fidelity_value)));
        // rows and screens are parallel arrays: clicking rows[i] must start screens[i], and
        // started() takes each start off the queue, so every click is checked against its own
        // intent.
        int[] rows = {R.id.my_profile_button, R.id.credit_layout, R.id.history_layout, R.id.facture_layout, R.id.favori_layout,
            R.id.referee_layout, R.id.help_layout, R.id.about_layout};
        Class<?>[] screens = {RegisterClientActivity.class, BuyMirotixCreditsActivity.class, OrdersHistoryActivity.class,
            BillListActivity.class, FavoritesListActivity.class, ClientRefereesListActivity.class, ContactUsActivity.class,
            AboutUsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(account, rows[i]);
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
    }

    @Test
    public void aboutCguShareAndContactEmail() {
        String[] c = newAccount("client");
        Activity home = home(c);
        Activity about = go(home, R.id.aboutus_sub_view);
        assertEquals(AboutUsActivity.class, about.getClass());
        assertEquals("À propos", text(about, R.id.aboutus_title));
        click(about, R.id.share_button);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text ends with the site link.
        assertEquals("Je commande mes courses avec l'application.\nhttps://www.example.org/", share.getStringExtra(Intent.EXTRA_TEXT));
        Activity cgu = go(about, R.id.cgu_button);
        assertEquals(CguWebviewActivity.class, cgu.getClass());
        // The terms screen loads the same site link into its web view.
        assertEquals("https://www.example.org/", shadowOf((WebView) cgu.findViewById(R.id.cgu_webview)).getLastLoadedUrl());
        Activity contact = go(home, R.id.contact_us_sub_view);
        assertEquals(ContactUsActivity.class, contact.getClass());
        click(contact, R.id.email_button);
        // The contact email button starts a chooser wrapping a mail intent with one recipient.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"contact@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs the client in and follows the launch through to the screen it lands on.
     */
    private static Activity home(String[] c) {
        signIn("client", c);
        return follow(launch());
    }

    /**
     * Clicks a view and returns the activity it started, failing with the source screen's name
     * when nothing started.
     */
    private static Activity go(Activity from, int id) {
        click(from, id);
        Activity next = next();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        settle();
    }

    /**
     * Takes the next started-activity intent recorded by Robolectric, or null when none is queued;
     * each call consumes one.
     */
    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Removes ordinary whitespace plus no-break (U+00A0) and narrow no-break (U+202F) spaces,
     * which French formatting may put before €, so "12,50 €" compares as 12,50€.
     */
    private static String norm(String s) {
        return s.replaceAll("[\\s\u00a0\u202f]", "");
    }

    /**
     * Normalizes the list in place and returns that same list.
     */
    private static List<String> norm(List<String> list) {
        list.replaceAll(ChatNewsFavoritesJobsTest::norm);
        return list;
    }

    /**
     * Reads one TextView per row for every adapter position in order, building each row through
     * getView with no recycled view.
     */
    private static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Walks the view tree depth first, parent before children, and collects the text of each
     * TextView whose own visibility is VISIBLE and whose text is non-empty.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Long-presses the favorite_display of row 0 only and returns the dialog shown last, which
     * callers treat as that favorite's options.
     */
    private static Dialog longPress(ListView list) {
        list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_display).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void assertDownloaded(String number) throws IOException {
        // The expected file is Download/FACT_<number>.pdf under external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/FACT_" + number + ".pdf");
        // A one-slot array holds the intent captured inside the await lambda, which cannot assign
        // a local variable.
        Intent[] view = new Intent[1];
        await(() -> (view[0] = started()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        assertEquals(pdf.getAbsolutePath(), view[0].getData().getPath());
        // ISO-8859-1 maps every byte to one char, so reading the %PDF file header cannot fail on
        // decoding.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /**
     * Reads the client's registration record, which holds its favorites array.
     */
    private static JsonObject client(String[] c) {
        return api("GET", "/client/registration", c[0], c[1], null);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Counts pushes addressed to login whose alert contains the given text; String.valueOf turns a
     * null alert into the text "null" instead of throwing.
     */
    private static int pushes(String login, String alert) {
        int n = 0;
        for (fr.mirotix.backend.MirotixBackend.Push p : backend().pushes()) {
            n += login.equals(p.login) && String.valueOf(p.alert).contains(alert) ? 1 : 0;
        }
        return n;
    }

    /**
     * Builds a location JSON fragment with the PLACE address and the given latitude at a fixed
     * longitude of 50.0.
     */
    private static String location(double lat) {
        return "\"location\":{" + PLACE + ",\"position\":{\"latitude\":" + lat + ",\"longitude\":50.0}}";
    }

    private static void favorite(String[] c, String title, double lat) {
        api("POST", "/client/favorites", c[0], c[1], "{\"type\":\"favorite\",\"title\":\"" + title + "\"," + location(lat) + "}");
    }

    /**
     * Registers a new client sponsored by sponsor's login, confirms it with the backend's
     * confirmation code when confirmed is true, and returns the referee's email; the registration
     * response supplies the token used for that confirmation.
     */
    private static String referee(String[] sponsor, String firstName, boolean confirmed) {
        String email = firstName.toLowerCase() + System.nanoTime() + "@mirotix.test";
        JsonObject user = api("POST", "/client/registration", null, null, "{\"email\":\"" + email + "\",\"first_name\":\"" + firstName
                + "\",\"last_name\":\"Martin\",\"phone\":\"0611111111\",\"birth_date\":\"01-02-1990\",\"password\":\"secret\","
                + "\"confirm_password\":\"secret\",\"sponsor_login\":\"" + sponsor[0] + "\"}");
        if (confirmed) {
            api("POST", "/client/registration/confirmation", email, user.get("authentication_token").getAsString(),
                    "{\"confirmation_token\":\"" + backend().confirmationCode(email) + "\"}");
        }
        return email;
    }

    private static Activity favoritesOf(String[] c) {
        return go(go(home(c), R.id.account_sub_view), R.id.favori_layout);
    }

    /**
     * Makes a new driver available and then places it at lat, two api calls in that order.
     */
    private static String[] driverAt(double lat) {
        String[] d = newAccount("driver");
        api("POST", "/driver/availability", d[0], d[1], null);
        api("POST", "/driver/positions", d[0], d[1], "{\"type\":\"position\"," + location(lat) + "}");
        return d;
    }

    /**
     * Creates an order starting at lat with an empty comment and returns its key.
     */
    private static String order(String[] c, double lat) {
        return api("POST", "/orders", c[0], c[1], "{\"comment\":\"\",\"start\":{\"type\":\"position\"," + location(lat) + "}}")
                .get("key").getAsString();
    }

    /** A whole ride paid cash: the order's key. */
    private static String ride(String[] c, double lat) {
        String[] d = driverAt(lat);
        String key = order(c, lat), path = "/orders/" + key;
        api("POST", path + "/ride", d[0], d[1], null);
        // The driver accepts, then moves the ride through waiting, running and arrived in that
        // order before the 1250-cent price and its cash payment are posted.
        for (String status : new String[] {"waiting", "running", "arrived"}) {
            api("PATCH", path + "/ride", d[0], d[1], "{\"status\":\"" + status + "\"}");
        }
        api("POST", path + "/price", d[0], d[1], "{\"price\":1250}");
        api("POST", path + "/payment", d[0], d[1], "{\"mode\":\"cash\",\"amount\":1250}");
        // Ends the driver's availability once the ride is paid.
        api("DELETE", "/driver/availability", d[0], d[1], null);
        return key;
    }
}
