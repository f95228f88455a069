/*
 * Waits for a client's order to reach "terminated", then opens the after-payment screen and
 * returns RESULT_OK to the caller. It learns of the change in two ways: a local broadcast whose
 * "loc-key" extra names the event, or the refresh button. Both fetch the current order with the
 * stored login, token and profile. intentAlreadyLaunched lets the follow-up screen open only once
 * when both paths succeed. Any fetch failure shows the error and returns to ClientMainActivity
 * with the task above it cleared.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientPleaseWaitPaymentActivity extends Activity {

    private ImageView refreshButton;
    private Order order;
    private String authToken;
    private String authLogin;
    /**
     * Passed as the profile argument of fetchCurrentOrder.
     */
    private String authProfile;
    private BroadcastReceiver mMessageReceiver;
    /**
     * Set after the first launch of the after-payment screen, so later callbacks from either path
     * do nothing.
     */
    private boolean intentAlreadyLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_please_wait_payment);
        refreshButton = (ImageView) findViewById(R.id.refresh_button);
        //personal data (login, token, profile) - START
        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
        authProfile = mSharedPreferences.getString("X-Auth-Profile", "");
        //personal data (login, token, profile) - END
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast on this filter must carry "loc-key"; the "pn_order_" prefix is
                // dropped to get the event name.
                String message = intent.getStringExtra("loc-key").replace("pn_order_", "");
                // Any other event name is ignored.
                if ("terminated".equals(message)) {
                    MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, authProfile, new Callback<Order>() {
                        @Override
                        public void success(Order order, Response response) {
                            // On this path the fetched status is not checked again; the broadcast
                            // alone decides. The refresh path checks for "terminated" itself.
                            if (!intentAlreadyLaunched) {
                                Intent orderClientAfterPaymentIntent = new Intent(getApplicationContext(), OrderClientAfterPaymentActivity.class);
                                orderClientAfterPaymentIntent.putExtra("order", order);
                                orderClientAfterPaymentIntent.putExtra("launch_popup", true);
                                startActivity(orderClientAfterPaymentIntent);
                                // Tells the activity that started this one that payment completed.
                                ClientPleaseWaitPaymentActivity.this.setResult(RESULT_OK, null);
                                finish();
                                intentAlreadyLaunched = true;
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            WebServiceErrorHandler.handleFailure(error, ClientPleaseWaitPaymentActivity.this, getLayoutInflater());
                            Intent clientMainIntent = new Intent(ClientPleaseWaitPaymentActivity.this, ClientMainActivity.class);
                            clientMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(clientMainIntent);
                            finish();
                        }
                    });
                }
            }
        };
        // Registered in onCreate and removed in onDestroy, so broadcasts are handled even while
        // the screen is in the background.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("client_order_workflow_notification_broadcast"));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, authProfile, new Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        // A manual refresh with any status other than "terminated" leaves the
                        // screen as it is.
                        if ("terminated".equals(order.status) && !intentAlreadyLaunched) {
                            Intent orderClientAfterPaymentIntent = new Intent(getApplicationContext(), OrderClientAfterPaymentActivity.class);
                            orderClientAfterPaymentIntent.putExtra("order", order);
                            orderClientAfterPaymentIntent.putExtra("launch_popup", true);
                            startActivity(orderClientAfterPaymentIntent);
                            ClientPleaseWaitPaymentActivity.this.setResult(RESULT_OK, null);
                            finish();
                            intentAlreadyLaunched = true;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        WebServiceErrorHandler.handleFailure(error, ClientPleaseWaitPaymentActivity.this, getLayoutInflater());
                        Intent clientMainIntent = new Intent(ClientPleaseWaitPaymentActivity.this, ClientMainActivity.class);
                        clientMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(clientMainIntent);
                        finish();
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
