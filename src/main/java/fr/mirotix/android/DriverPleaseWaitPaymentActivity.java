/*
 * Shows a driver waiting for the client's payment on an order and moves to the payment-accepted
 * screen once the order is paid. Three paths can detect the payment: a local broadcast carrying a
 * notification key, a manual refresh that fetches the order, and a poll that fetches it every
 * TEN_SEC_REFRESH_PERIOD. The cash button is a fourth path that records a cash payment itself. The
 * three detection paths funnel into createPaymentAcceptedIntent, whose flag lets only the first
 * detection start the next screen. onDestroy stops the poll and unregisters the receiver that
 * onCreate set up.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Payment;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Affichage de l'attente de confirmation de paiement par le driver
 */
public class DriverPleaseWaitPaymentActivity extends Activity {

    private RelativeLayout paymentButton;

    private TextView paymentLabel;

    private ImageView refreshButton;

    /**
     * Built in a field initializer, so it binds to the looper of the thread that creates the
     * activity, normally the main thread; the poll runnable runs there.
     */
    private Handler customHandler = new Handler();

    private ProgressDialog loader;

    private BroadcastReceiver mMessageReceiver;

    /**
     * Read from the "order" intent extra. Its key identifies the order for every fetch and payment
     * call, and its price is the cash amount.
     */
    private Order order;

    /**
     * Credentials from shared preferences; both are empty strings when nothing is stored.
     */
    private String authToken;

    private String authLogin;

    /**
     * Set by the first call to createPaymentAcceptedIntent, so later detections of the same
     * payment do nothing.
     */
    private boolean intentAlreadyLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_please_wait_payment);

        // The launching screen must supply this extra, because the click handlers and the poll
        // dereference order without a check.
        order = (Order) getIntent().getSerializableExtra("order");

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Activity.MODE_PRIVATE);
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");

        loader = AnimUtils.setUpLoadingSpinner(this);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        paymentButton = (RelativeLayout) findViewById(R.id.payment_button);
        paymentLabel = (TextView) findViewById(R.id.payment_label);
        paymentButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        refreshButton = (ImageView) findViewById(R.id.refresh_button);


        // On intercepte les changements de paiement (notification)
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification key tells which kind of event the broadcast carries.
                String notifMessage = intent.getStringExtra("loc-key");

                // Only these three terminated keys trigger the transition. Any other key sent on
                // the same broadcast action is ignored.
                if ( ("pn_order_terminated_credit_card".equals(notifMessage)) || ("pn_order_terminated_paypal".equals(notifMessage))  || ("pn_order_terminated_credits".equals(notifMessage)) ) {
                    createPaymentAcceptedIntent(notifMessage);
                }

            }
        };

        // LocalBroadcastManager is a per-process singleton, so registering through the application
        // context here and unregistering through the activity in onDestroy address the same
        // manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("driver_order_payment_accepted_broadcast"));


        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button turns green with a check icon before the server answers.
                paymentButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
                paymentLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);
                loader.show();

                // Records a cash payment for the full order price. The updated order returned by
                // the service is not read.
                Payment payment = new Payment();
                payment.amount = order.price;
                payment.mode = "cash";

                MirotixWebServices.getInstance().payOrder(authLogin, authToken, order.key, payment, new Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        loader.dismiss();

                        // Opens the accepted screen directly, without the notification_message and
                        // show_popup extras that createPaymentAcceptedIntent adds, and without
                        // setting intentAlreadyLaunched.
                        Intent orderSuccessfullPayment = new Intent(DriverPleaseWaitPaymentActivity.this, OrderDriverPaymentAcceptedActivity.class);
                        startActivity(orderSuccessfullPayment);
                        finish();
                    }


                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DriverPleaseWaitPaymentActivity.this, DriverPleaseWaitPaymentActivity.this.getLayoutInflater());
                    }
                });
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();

                MirotixWebServices.getInstance().fetchOrder(order.key, new Callback<Order>() {
                    @Override
                    public void success(Order orderUpdated, Response response) {
                        loader.dismiss();

                        // Unlike the poll, a terminated order with no payment mode still moves on,
                        // with an empty key, after the anomaly is logged. Any other status only
                        // shows a popup saying the payment is not done yet.
                        if ( orderUpdated.status.equals("terminated") ) {
                            String notifMessage = "";

                            if ( orderUpdated.payment != null && orderUpdated.payment.mode != null ) {
                                // Builds the same key a push notification would carry. For
                                // example, mode "paypal" gives "pn_order_terminated_paypal".
                                notifMessage = "pn_order_terminated_" + orderUpdated.payment.mode;
                            }
                            else {
                                Crashlytics.log(Log.ERROR, "DriverPleaseWaitPaymentActivity", "Commande terminée sans mode de paiement : " + order.key);
                            }

                            createPaymentAcceptedIntent(notifMessage);
                        }
                        else {
                            WebServiceErrorHandler.popupMessage("", "Le paiement n'a pas encore été effectué.", DriverPleaseWaitPaymentActivity.this, DriverPleaseWaitPaymentActivity.this.getLayoutInflater());
                        }
                    }


                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DriverPleaseWaitPaymentActivity.this, DriverPleaseWaitPaymentActivity.this.getLayoutInflater());
                    }
                });
            }
        });

        // On met à jour l'ordre toutes les 10s
        customHandler.postDelayed(displayedDataPeriodicUpdate, Constants.TEN_SEC_REFRESH_PERIOD);
    }


    /**
     * Each run fetches the order once. If the order is terminated and has a payment mode, the run
     * hands the derived key to createPaymentAcceptedIntent. Orders that are not terminated are
     * skipped without any message, while request failures go through the standard error popup.
     */
    private Runnable displayedDataPeriodicUpdate = new Runnable() {
        public void run() {
            MirotixWebServices.getInstance().fetchOrder(order.key, new Callback<Order>() {
                @Override
                public void success(Order orderUpdated, Response response) {

                    if ( orderUpdated.status.equals("terminated") && orderUpdated.payment != null && orderUpdated.payment.mode != null ) {
                        String notifMessage = "pn_order_terminated_" + orderUpdated.payment.mode;
                        createPaymentAcceptedIntent(notifMessage);
                    }
                }


                @Override
                public void failure(RetrofitError error) {
                    WebServiceErrorHandler.handleFailure(error, DriverPleaseWaitPaymentActivity.this, DriverPleaseWaitPaymentActivity.this.getLayoutInflater());
                }
            });
            // Reschedules right after sending the request rather than when the answer arrives.
            // Polling therefore continues at a fixed period, whatever the response time, until
            // onDestroy removes the callback.
            customHandler.postDelayed(this, Constants.TEN_SEC_REFRESH_PERIOD);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes only for request code 10 returning RESULT_OK; any other result leaves the
        // screen open.
        if ( (requestCode == 10) && (resultCode == Activity.RESULT_OK) ) {
            finish();
        }
    }



    /**
     * Starts OrderDriverPaymentAcceptedActivity with the notification key and show_popup set to
     * true, then finishes this screen. The flag turns every call after the first into a no-op; for
     * example, a broadcast arriving after the poll has already launched the screen does nothing.
     */
    private void createPaymentAcceptedIntent(String notifMessage) {
        if ( ! intentAlreadyLaunched ) {
            intentAlreadyLaunched = true;

            Intent paymentAcceptedIntent = new Intent(getApplicationContext(), OrderDriverPaymentAcceptedActivity.class);
            paymentAcceptedIntent.putExtra("notification_message", notifMessage);
            paymentAcceptedIntent.putExtra("show_popup", true);
            startActivity(paymentAcceptedIntent);

            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // Dismisses the spinner so it does not outlive the activity's window if it is still
        // showing.
        if ( loader != null ) {
            loader.dismiss();
        }

        // Stops future polls; otherwise the runnable would keep rescheduling itself after the
        // screen closes.
        customHandler.removeCallbacks(displayedDataPeriodicUpdate);

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
