/*
 * Holds the app's shared constants in one place: preference file names and keys, location and
 * refresh intervals, auth header names, broadcast action keys, push and payment settings, and
 * activity request codes. All are static, so the values are built once at class load and read
 * wherever needed.
 */
package fr.mirotix.android.service;

import com.paypal.android.sdk.payments.PayPalConfiguration;

public class Constants {

    /**
     * Each preference file name keeps a separate group of stored values (general, settings, bill,
     * messages, rating) apart from the others.
     */
    public static final String PREFS = "mirotix_preferences";
    public static final String SETTINGS_PREFS = "mirotix_settings_preferences";
    public static final String BILL_PREFS = "mirotix_bill_preferences";
    public static final String MESSAGES_PREFS = "mirotix_messages_preferences";
    public static final String RATE_PREFS = "mirotix_rate_preferences";

    /**
     * Keys read and written inside the preference files named above.
     */
    public static final String IS_RATED = "is_rated";
    public static final String NEW_MESSAGE = "new_message";

    /**
     * Keys for the map display toggles: points of interest, favorites, traffic and the map itself.
     */
    public static final String SHOW_POI = "show_poi";
    public static final String SHOW_FAVORITES = "show_favorites";
    public static final String SHOW_TRAFFIC = "show_traffic";
    public static final String SHOW_MAP = "show_map";

    /**
     * The driver values below are smaller than the general ones (2000 against 5000, 10 against
     * 30), so driver updates are requested more often and for shorter moves.
     */
    public static final int LOCATION_REFRESH_TIME = 5000;

    public static final int LOCATION_REFRESH_DISTANCE = 30;

    public static final int DRIVER_LOCATION_REFRESH_TIME = 2000;

    public static final int DRIVER_LOCATION_REFRESH_DISTANCE = 10;

    /**
     * Periods in milliseconds, as their names state: 15000 is fifteen seconds.
     */
    public static final int FIFTEEN_SEC_REFRESH_PERIOD = 15000;

    public static final int TEN_SEC_REFRESH_PERIOD = 10000;

    public static final int TWENTY_SEC_REFRESH_PERIOD = 20000;

    public static final String MY_CARDIO_APP_TOKEN = "YOUR_MY_CARDIO_APP_TOKEN";

    /**
     * Header-style names that carry the login, profile and token of the signed-in user.
     */
    public static final String X_AUTH_LOGIN = "X-Auth-Login";

    public static final String X_AUTH_PROFILE = "X-Auth-Profile";

    public static final String X_AUTH_TOKEN = "X-Auth-Token";

    /**
     * Broadcast keys let a sender and its receivers agree on the same intent action string.
     */
    public static final String ORDER_MESSAGE_BROADCAST_KEY = "order_message_notifications_broadcast";

    public static final String SERVICE_MESSAGE_BROADCAST_KEY = "service_message_notifications_broadcast";

    public static final String DRIVER_ORDER_WORKFLOW_BROADCAST_KEY = "driver_order_workflow_notification_broadcast";

    public static final String CLIENT_ORDER_WORKFLOW_BROADCAST_KEY = "client_order_workflow_notification_broadcast";

    public static final String DRIVER_ORDER_PAYMENT_ACCEPTED_BROADCAST_KEY = "driver_order_payment_accepted_broadcast";


    public static final float MAP_DEFAULT_RADIUS = 16;

    /**
     * Not final, unlike most fields here, so code can reassign it at run time.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static String LOG_TAG = "Mirotix Logger";


    public static String PAYPAL_CLIENT_ID = "YOUR_PAYPAL_CLIENT_ID";

    /**
     * Built once, during class initialization, from the value PAYPAL_CLIENT_ID has at that moment.
     * Reassigning PAYPAL_CLIENT_ID afterwards does not change this configuration, which always
     * targets the production environment.
     */
    public static PayPalConfiguration paypalConfig = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
            .clientId(PAYPAL_CLIENT_ID);

    public static int MY_SCAN_REQUEST_CODE = 100;

    /**
     * FavoriteItemAdapter uses this request code both when opening the favorite editor and when
     * opening order confirmation, so the result handler can't tell the two apart by code alone.
     */
    public static final int ACTIVITY_CONFIRM_ORDER_FINISHED = 10;

    public static final int ORDER_DRIVER_POSITION = 15000;

}
