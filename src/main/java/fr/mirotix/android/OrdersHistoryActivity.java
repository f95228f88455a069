/*
 * Lists the user's past orders without the expired ones. It also shows how many remain and the
 * month and year of the first returned order, and lets the user narrow the list by typing.
 * onCreate builds the adapter with an empty list, the saved login, token and profile, and a
 * notification builder preset with an invoice title and an in-progress text. It then fetches the
 * history once. A successful fetch replaces the adapter's data, and each search edit goes through
 * the adapter's filter.
 */
package fr.mirotix.android;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.OrdersHistory;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.HistoryItemAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrdersHistoryActivity extends LeftDrawerTitleActionBarActivity {

    private ProgressDialog loader;
    private ListView mainListView;
    private RelativeLayout noHistoryLayout;
    private EditText searchBar;
    private TextView statText;
    private HistoryItemAdapter historyItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);
        actionBarTitle.setText("HISTORIQUE DES COMMANDES");

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        final String authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        final String authToken = mSharedPreferences.getString("X-Auth-Token", "");
        // The profile is sent with the history request and also handed to the adapter.
        final String authProfile = mSharedPreferences.getString("X-Auth-Profile", "");

        loader = AnimUtils.setUpLoadingSpinner(this);

        mainListView = (ListView) findViewById(R.id.main_listview);
        noHistoryLayout = (RelativeLayout) findViewById(R.id.no_history_layout);
        searchBar = (EditText) findViewById(R.id.search_bar);
        statText = (TextView) findViewById(R.id.stat_text);

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder and manager are created here but only passed to the adapter; this screen
        // posts no notification itself.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Facture Mirotix")
                .setContentText("Téléchargement en cours...")
                .setSmallIcon(R.drawable.logo_appli);

        // The adapter starts with an empty list so the ListView can be attached before the fetch
        // returns.
        historyItemAdapter = new HistoryItemAdapter(this, R.layout.order_history_item, new ArrayList<Order>(), authProfile, mNotifyManager, mBuilder, authLogin, authToken);
        mainListView.setAdapter(historyItemAdapter);

        loader.show();

        MirotixWebServices.getInstance().fetchOrdersHistory(authLogin, authToken, authProfile, new Callback<OrdersHistory>() {

            @Override
            public void success(OrdersHistory ordersHistory, Response response) {

                loader.dismiss();

                // A null or empty history leaves noHistoryLayout as the layout set it and statText
                // unchanged.
                if (ordersHistory != null && ordersHistory.orders != null && !ordersHistory.orders.isEmpty()) {
                    noHistoryLayout.setVisibility(View.GONE);

                    DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
                    // The date comes from the first order as the server ordered it, before expired
                    // orders are removed, so an expired first order still sets it.
                    DateTime firstCreatedDate = parser.parseDateTime(ordersHistory.orders.get(0).createdAt);

                    DateTimeFormatterBuilder fmt = new DateTimeFormatterBuilder()
                            .appendMonthOfYearText()
                            .appendLiteral(' ')
                            .appendYear(4, 4);
                    DateTimeFormatter fmttr = fmt.toFormatter();

                    // The locale is fixed to French, so the text is a full French month name and a
                    // four-digit year whatever the phone language is.
                    String firstCreationDate = DateTimeFormat.forPattern("MMMM yyyy").withLocale(Locale.FRANCE).print(firstCreatedDate);

                    // Filter out all orders with "status" : "expired"
                    OrdersHistory updatedHistory = new OrdersHistory();
                    updatedHistory.orders = new ArrayList<>();

                    for (Order order : ordersHistory.orders) {
                        // Comparing from the constant keeps orders whose status is null instead of
                        // throwing.
                        if (!"expired".equals(order.status)) {
                            updatedHistory.orders.add(order);
                        }
                    }

                    // Counted after filtering, so expired orders are neither counted nor listed.
                    statText.setText(updatedHistory.orders.size() + " courses effectuées depuis " + firstCreationDate);

                    // Replaces the adapter's empty starting list. The search filter then works on
                    // this filtered list.
                    historyItemAdapter.updateData(updatedHistory);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(retrofitError, OrdersHistoryActivity.this, getLayoutInflater());
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every keystroke. Android's Filter.filter works asynchronously, so the
                // list updates after the text changes.
                historyItemAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
