/*
 * Robolectric tests that drive the app's account screens against the backend from AppTestSupport:
 * profile choice, login, registration with photo and terms, code confirmation, password reset,
 * profile editing, account deletion, logoff and expired sessions. Each test starts a screen from
 * an intent, clicks its views and starts the screens the app asks for in turn. It then checks
 * toasts, the "mirotix_preferences" file and the account as the backend holds it. click() settles
 * the looper after each click, so answers from the backend arrive before the assertions. Each
 * next() or nextIntent() call consumes one started intent, so the calls must follow the order in
 * which the app starts screens.
 */
package fr.mirotix.android;

import static fr.mirotix.android.AppTestSupport.api;
import static fr.mirotix.android.AppTestSupport.await;
import static fr.mirotix.android.AppTestSupport.backend;
import static fr.mirotix.android.AppTestSupport.byText;
import static fr.mirotix.android.AppTestSupport.follow;
import static fr.mirotix.android.AppTestSupport.launch;
import static fr.mirotix.android.AppTestSupport.newAccount;
import static fr.mirotix.android.AppTestSupport.settle;
import static fr.mirotix.android.AppTestSupport.signIn;
import static fr.mirotix.android.AppTestSupport.start;
import static fr.mirotix.android.AppTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * With nothing stored, the launcher leads to the profile choice. "Register later" stores only
     * the profile, with no credentials, and opens the client home.
     */
    @Test
    public void chooseProfileThenRegisterLater() {
        Activity choose = follow(launch());
        assertEquals(ChooseProfileActivity.class, choose.getClass());
        click(choose, R.id.client);
        Activity login = next(LoginActivity.class);
        assertEquals("client", login.getIntent().getStringExtra("profile"));
        click(login, R.id.register_later);
        assertEquals("client", prefs().getString("X-Auth-Profile", null));
        assertEquals(ClientMainActivity.class, follow(login).getClass());
    }

    /**
     * Covers a failed login, a confirmed client, an unconfirmed client, and a driver before and
     * after validation.
     */
    @Test
    public void loginClientAndDriverByConfirmation() {
        String[] client = newAccount("client");
        click(follow(launch()), R.id.client);
        Activity login = next(LoginActivity.class);
        // Waits for registration_id to be stored first, so it is already in the snapshot below and
        // cannot arrive later and upset the comparison after the failed login.
        await(() -> prefs().contains("registration_id"));
        // Copied into a new map so the snapshot does not follow later writes.
        Map<String, ?> stored = new HashMap<>(prefs().getAll());
        enter(login, client[0], "wrong");
        assertEquals("Identifiant ou mot de passe incorrect", popup());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // A refused login leaves every stored preference as it was.
        assertEquals(stored, prefs().getAll());
        login = login("client", client[0], "secret");
        // client[1] is the token newAccount got from the backend, now stored by the app.
        assertEquals(client[1], prefs().getString("X-Auth-Token", null));
        assertTrue(nextIntent(MainActivity.class).getBooleanExtra("show_news", false));
        assertTrue(login.isFinishing());
        // The phone gets the last six digits of nanoTime, e.g. ...123456 gives "0611123456" (fewer
        // digits when the remainder is small). An unconfirmed client is sent to the code screen
        // rather than home.
        login("client", register("client", "0611" + System.nanoTime() % 1000000)[0], "secret");
        next(ConfirmationCodeActivity.class);

        // A registered but not yet validated driver stops at the waiting screen until
        // validateDriver runs, and then reaches MainActivity.
        String[] driver = register("driver", "0622" + System.nanoTime() % 1000000);
        login = login("driver", driver[0], "secret");
        // "Register later" is offered to clients only.
        assertEquals(View.GONE, login.findViewById(R.id.register_later).getVisibility());
        assertEquals("driver", prefs().getString("X-Auth-Profile", null));
        assertTrue(visibleTexts(next(DriverWaitRegistrationConfirmationActivity.class))
                .contains("Votre compte sera activé après validation par nos équipes."));
        backend().validateDriver(driver[0]);
        login("driver", driver[0], "secret");
        assertTrue(nextIntent(MainActivity.class).getBooleanExtra("show_news", false));
    }

    @Test
    public void registerClientWithPhotoAndCgu() throws Exception {
        Activity login = start(new Intent(app(), LoginActivity.class).putExtra("profile", "client"));
        click(login, R.id.register_button);
        // The form returned is the recreated instance, so the rest of the test runs on it.
        Activity form = shootWhileRecreated(next(RegisterClientActivity.class));
        String email = "t1-client-" + System.nanoTime() + "@mirotix.test";
        fill(form, email, "0633" + System.nanoTime() % 1000000);
        ((DatePicker) form.findViewById(R.id.birthday_date)).updateDate(1985, 4, 12);
        click(form, R.id.login_button);
        // Without the terms checkbox ticked, submitting shows this popup and starts no screen.
        assertEquals("Merci d'accepter les conditions générales d'utilisation", popup());
        assertNull(shadowOf(app()).peekNextStartedActivity());

        click(form, R.id.text_cgu);
        Activity cgu = next(CguWebviewActivity.class);
        // The terms screen loads the about.url that the backend's /settings returns.
        assertEquals(api("GET", "/settings", null, null, null).getAsJsonObject("about").get("url").getAsString(),
                shadowOf((WebView) cgu.findViewById(R.id.cgu_webview)).getLastLoadedUrl());

        click(form, R.id.select_photo_button);
        // Item 1 of the photo dialog is the gallery pick; item 0, used in shootWhileRecreated, is
        // the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands back a temporary PNG as the picked image.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertNotNull(((ImageView) form.findViewById(R.id.photo_image_view)).getDrawable());

        click(form, R.id.checkbox_cgu);
        click(form, R.id.login_button);
        next(ConfirmationCodeActivity.class);
        assertEquals(email, prefs().getString("X-Auth-Login", null));
        JsonObject held = me("client");
        // The picker was set with month index 4, which is May because DatePicker months start at
        // 0.
        assertEquals("1985-05-12", held.get("birth_date").getAsString());
        assertEquals("Durand", held.get("last_name").getAsString());
        assertTrue(held.get("avatar").getAsString().contains("upload-client"));
    }

    @Test
    public void registerDriverThenWaitForValidation() throws Exception {
        Activity login = start(new Intent(app(), LoginActivity.class).putExtra("profile", "driver"));
        click(login, R.id.register_button);
        Activity form = shootWhileRecreated(next(RegisterDriverActivity.class));
        fill(form, "t1-driver-" + System.nanoTime() + "@mirotix.test", "0644" + System.nanoTime() % 1000000);
        type(form, R.id.cap_number_text, "CAP-42");
        ((DatePicker) form.findViewById(R.id.cap_release_date)).updateDate(2010, 5, 15);
        click(form, R.id.checkbox_cgu);
        click(form, R.id.login_button);
        next(DriverWaitRegistrationConfirmationActivity.class);
        assertEquals("driver", prefs().getString("X-Auth-Profile", null));
        JsonObject held = me("driver");
        assertEquals("CAP-42", held.get("apc").getAsString());
        // Month index 5 set on the picker is June, so the backend holds "2010-06-15".
        assertEquals("2010-06-15", held.get("apc_date").getAsString());
        // Registration alone does not confirm a driver.
        assertFalse(held.has("confirmed_at"));
    }

    @Test
    public void confirmClientAfterResendingTheCode() {
        String phone = "0655" + System.nanoTime() % 1000000;
        String[] client = register("client", phone);
        // Stores the credentials directly, so the test starts on the code screen without going
        // through login.
        signIn("client", client);
        Activity code = start(new Intent(app(), ConfirmationCodeActivity.class));
        click(code, R.id.resend_button);
        Activity resend = next(ResendConfirmationCodeActivity.class);
        type(resend, R.id.phone, phone);
        click(resend, R.id.resend_button);
        code = next(ConfirmationCodeActivity.class);
        // The code is read from the backend, as the user would receive it.
        type(code, R.id.confirm_code_text, backend().confirmationCode(client[0]));
        click(code, R.id.validate_button);
        assertEquals("Compte confirmé !", popup());
        nextIntent(MainActivity.class);
        assertTrue(me("client").has("confirmed_at"));
    }

    @Test
    public void forgottenPasswordThenReset() {
        String[] client = newAccount("client");
        Activity login = start(new Intent(app(), LoginActivity.class).putExtra("profile", "client"));
        // byText matches any view containing the text, ignoring case, and takes the first one.
        byText(login, "Mot de passe oublié ?").performClick();
        Activity forgotten = next(ForgottenPasswordActivity.class);
        type(forgotten, R.id.identifiant_text, client[0]);
        click(forgotten, R.id.validate_button);
        Activity sent = next(ForgottenPasswordSentActivity.class);
        type(sent, R.id.code_text, backend().resetToken(client[0]));
        type(sent, R.id.password_text, "nouveau");
        type(sent, R.id.confirm_password_text, "nouveau");
        click(sent, R.id.ok_button);
        assertEquals("Mot de passe modifié !", popup());
        login = next(LoginActivity.class);
        type(login, R.id.login_text, client[0]);
        type(login, R.id.password_text, "nouveau");
        click(login, R.id.login_button);
        nextIntent(MainActivity.class);
    }

    @Test
    public void editClientProfile() {
        signIn("client", newAccount("client"));
        Activity account = start(new Intent(app(), ClientAccountActivity.class));
        click(account, R.id.my_profile_button);
        Activity form = next(RegisterClientActivity.class);
        DatePicker birthday = form.findViewById(R.id.birthday_date);
        // newAccount sends birth_date "01-02-1980" (day-month-year), so the form shows 1980, month
        // index 1 (February) and day 1.
        assertEquals(1980, birthday.getYear());
        assertEquals(1, birthday.getMonth());
        assertEquals(1, birthday.getDayOfMonth());
        type(form, R.id.last_name_text, "Bernard");
        type(form, R.id.company_text, "ACME");
        type(form, R.id.address_text, "1 rue de la Paix");
        type(form, R.id.city_text, "Paris");
        click(form, R.id.login_button);
        assertTrue(form.isFinishing());
        JsonObject held = me("client");
        assertEquals("Bernard", held.get("last_name").getAsString());
        assertEquals("ACME", held.get("company").getAsString());
        assertEquals("Paris", held.getAsJsonObject("address").get("city").getAsString());
        // The billing street is stored in a separate preferences file.
        SharedPreferences bill = app().getSharedPreferences("mirotix_bill_preferences", Context.MODE_PRIVATE);
        assertEquals("1 rue de la Paix", bill.getString("billing_street", null));
    }

    @Test
    public void editDriverProfile() {
        signIn("driver", newAccount("driver"));
        Activity account = start(new Intent(app(), DriverAccountActivity.class));
        click(account, R.id.my_profile_button);
        Activity form = next(RegisterDriverActivity.class);
        // "Martin" is the last name newAccount registers.
        assertEquals("Martin", ((EditText) form.findViewById(R.id.last_name_text)).getText().toString());
        ((DatePicker) form.findViewById(R.id.cap_release_date)).updateDate(2012, 0, 31);
        type(form, R.id.iban_text, "FR7630006000011234567890189");
        click(form, R.id.login_button);
        assertEquals("Modification effectuée !", popup());
        JsonObject held = me("driver");
        // Month index 0 set on the picker is January.
        assertEquals("2012-01-31", held.get("apc_date").getAsString());
        assertEquals("FR7630006000011234567890189", held.get("iban").getAsString());
        // Reopening the form checks that the saved date is loaded back into the picker.
        click(start(new Intent(app(), DriverAccountActivity.class)), R.id.my_profile_button);
        DatePicker apcDate = next(RegisterDriverActivity.class).findViewById(R.id.cap_release_date);
        assertEquals(2012, apcDate.getYear());
        assertEquals(31, apcDate.getDayOfMonth());
    }

    @Test
    public void deleteAccountFromTheProfileForm() {
        String[] client = newAccount("client");
        signIn("client", client);
        // An open order at position 10,10 makes the backend refuse the deletion below.
        String key = api("POST", "/orders", client[0], client[1], "{\"start\":{\"type\":\"position\",\"location\":{\"position\":"
                + "{\"latitude\":10.0,\"longitude\":10.0}}}}").get("key").getAsString();
        Activity account = start(new Intent(app(), ClientAccountActivity.class));
        click(account, R.id.my_profile_button);
        click(next(RegisterClientActivity.class), R.id.delete_button);
        Activity delete = next(DeleteAccountActivity.class);
        Map<String, ?> stored = new HashMap<>(prefs().getAll());
        click(delete, R.id.yes_button);
        assertEquals("Une course est en cours", popup());
        // A refused deletion keeps the session and the screen, and starts nothing.
        assertEquals(stored, prefs().getAll());
        assertFalse(delete.isFinishing());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // Once the order is deleted, the same click succeeds and leads back to the profile choice.
        api("DELETE", "/orders/" + key, client[0], client[1], null);
        click(delete, R.id.yes_button);
        next(ChooseProfileActivity.class);
        assertTrue(prefs().getAll().isEmpty());
        // After deletion, logging in with the old password is refused.
        assertRefused("POST", "/client/session", "{\"login\":\"" + client[0] + "\",\"password\":\"secret\"}", null);
    }

    @Test
    public void logoffFromTheDrawer() {
        String[] client = newAccount("client");
        signIn("client", client);
        Activity account = start(new Intent(app(), ClientAccountActivity.class));
        click(account, R.id.logoff_button);
        nextIntent(MainActivity.class);
        assertTrue(prefs().getAll().isEmpty());
        // The old token no longer opens the account after logoff.
        assertRefused("GET", "/client/registration", null, client);
    }

    @Test
    public void driverLogsOutFromHome() {
        String[] driver = newAccount("driver");
        signIn("driver", driver);
        Activity home = follow(launch());
        assertEquals(DriverMainActivity.class, home.getClass());
        click(home, R.id.logout_button);
        next(ChooseProfileActivity.class);
        assertTrue(prefs().getAll().isEmpty());
        assertRefused("GET", "/driver/registration", null, driver);
    }

    @Test
    public void expiredSessionLogsOutAndRestarts() {
        // With a token the backend rejects stored, merely opening the account screen shows the
        // session-expired popup, clears preferences and restarts MainActivity with CLEAR_TOP.
        signIn("client", new String[] {newAccount("client")[0], "expired"});
        Activity account = start(new Intent(app(), ClientAccountActivity.class));
        assertEquals("Session expirée, merci de vous reconnecter.", popup());
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(account.isFinishing());
        Intent restart = nextIntent(MainActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same file that signIn writes and the app reads its credentials from.
     */
    private static SharedPreferences prefs() {
        return app().getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * performClick returns true only if a click listener ran; settle then lets the resulting calls
     * and screen starts finish.
     */
    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        settle();
    }

    /**
     * Reads the text of the latest toast's popup_text view.
     */
    private static String popup() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.popup_text)).getText().toString();
    }

    /**
     * Takes the next intent the app started and fails if there is none or it names another class.
     * With no component, the intent's toString is compared, so a failure shows what was started.
     */
    private static Intent nextIntent(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName());
        return intent;
    }

    private static Activity next(Class<?> type) {
        return start(nextIntent(type));
    }

    /**
     * Opens a fresh login screen for the profile and submits the credentials.
     */
    private static Activity login(String profile, String email, String password) {
        Activity login = start(new Intent(app(), LoginActivity.class).putExtra("profile", profile));
        enter(login, email, password);
        return login;
    }

    private static void enter(Activity login, String email, String password) {
        type(login, R.id.login_text, email);
        type(login, R.id.password_text, password);
        click(login, R.id.login_button);
    }

    /**
     * Fills the fields common to the client and driver forms; the password and its confirmation
     * match.
     */
    private static void fill(Activity form, String email, String phone) {
        type(form, R.id.first_name_text, "Paul");
        type(form, R.id.last_name_text, "Durand");
        type(form, R.id.identifiant_text, email);
        type(form, R.id.phone_text, phone);
        type(form, R.id.password_text, "secret");
        type(form, R.id.confirm_password_text, "secret");
    }

    /** A registration not yet confirmed: {email, token}. */
    private static String[] register(String profile, String phone) {
        // Unlike newAccount, this neither confirms nor validates the account, so it stays pending.
        // nanoTime keeps the email unique across tests sharing one backend.
        String email = "t1-" + profile + "-" + System.nanoTime() + "@mirotix.test";
        JsonObject user = api("POST", "/" + profile + "/registration", null, null, "{\"email\":\"" + email
                + "\",\"first_name\":\"Luc\",\"last_name\":\"Petit\",\"phone\":\"" + phone + "\",\"apc\":\"AP-1\","
                + "\"password\":\"secret\",\"confirm_password\":\"secret\"}");
        return new String[] {email, user.get("authentication_token").getAsString()};
    }

    /**
     * Reads the account with the login and token the app itself stored, so it checks what the app
     * saved.
     */
    private static JsonObject me(String profile) {
        return api("GET", "/" + profile + "/registration", prefs().getString("X-Auth-Login", null),
                prefs().getString("X-Auth-Token", null), null);
    }

    /**
     * api throws IllegalStateException with "METHOD path: code body"; the pattern requires 401 or
     * 403, and (?s) lets the body span lines. For example, "GET /client/registration: 401 {...}"
     * passes, while any 2xx answer reaches fail.
     */
    private static void assertRefused(String method, String path, String json, String[] account) {
        try {
            api(method, path, account == null ? null : account[0], account == null ? null : account[1], json);
            fail(method + " " + path + " still accepted");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().matches("(?s).*: 40[13] .*"));
        }
    }

    /** Takes a photo with the camera app while the system recreates the form: the recreated form, showing the photo. */
    private static Activity shootWhileRecreated(Activity form) throws Exception {
        // Registers a camera activity that answers IMAGE_CAPTURE, so the app finds a camera to
        // start.
        ComponentName camera = new ComponentName("fr.mirotix.test.camera", "fr.mirotix.test.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capture);
        click(form, R.id.select_photo_button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shoot = shadowOf(app()).getNextStartedActivity();
        Uri output = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's result is the file written at the EXTRA_OUTPUT location the app chose, so
        // the test copies the photo there.
        Files.copy(photo().toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Bundle state = new Bundle();
        // Saves the form's state and builds a new instance from it, so the output location must
        // survive recreation for the photo to show.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(form, state);
        Activity again = Robolectric.buildActivity(form.getClass(), form.getIntent()).setup(state).get();
        // The result carries no data; the image is only in the output file.
        shadowOf(again).receiveResult(shoot, Activity.RESULT_OK, null);
        ImageView photo = again.findViewById(R.id.photo_image_view);
        // The 1200-pixel-wide photo is shown 256 pixels wide, so the form scales it down.
        assertEquals(256, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        return again;
    }

    private static File photo() throws Exception {
        File file = File.createTempFile("t1-photo", ".png");
        file.deleteOnExit();
        // A plain blue 1200x800 PNG, written to a temporary file removed when the JVM exits.
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
