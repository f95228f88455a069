/*
 * Shows the client's wallet balance next to the order price and pays the order from that balance.
 * onCreate reads the saved login and token and the order passed in the intent. onResume fetches
 * the client and shows either the buy-credits panel or the payment button. onStart wires the
 * payment button to the pay call. Amounts arrive in cents and are shown as euros in French format,
 * and a successful payment hands the server's copy of the order to the after-payment screen and
 * closes this one.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Payment;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderPayWithMirotixPointsActivity extends Activity {

    private ProgressDialog loader;
    private TextView walletAmount;
    private LinearLayout buyCreditsLayout;
    private TextView orderPrice;
    private TextView buyCreditsButton;
    private TextView paymentButton;
    private String authLogin;
    private String authToken;
    /**
     * Order received in the intent under "order". Its key names the order on the server, and its
     * price, in cents, is both compared with the wallet and paid.
     */
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_with_points);

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        // One spinner is shared by the profile fetch and the payment call, and each callback
        // dismisses it on both success and failure.
        loader = AnimUtils.setUpLoadingSpinner(this);

        order = (Order) getIntent().getSerializableExtra("order");

        walletAmount = (TextView) findViewById(R.id.wallet_amount);
        orderPrice = (TextView) findViewById(R.id.order_price);
        buyCreditsLayout = (LinearLayout) findViewById(R.id.buy_credits_layout);
        buyCreditsButton = (TextView) findViewById(R.id.buy_credits_button);

        paymentButton = (TextView) findViewById(R.id.payment_button);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener reads the order field at click time, so it always pays the order passed to
        // this screen.
        paymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Payment payment = new Payment();
                // The whole order price in cents is paid at once from credits; nothing here splits
                // a payment.
                payment.amount = order.price;
                payment.mode = "credits";

                // The spinner cannot be cancelled, so it keeps a second tap from paying again.
                loader.show();
                // The success parameter shadows the order field, so the after-payment screen
                // receives the server's returned copy, not the one from the intent.
                MirotixWebServices.getInstance().payOrder(authLogin, authToken, order.key, payment, new Callback<Order>() {

                    @Override
                    public void success(Order order, Response response) {
                        loader.dismiss();

                        Intent orderClientAfterPaymentIntent = new Intent(OrderPayWithMirotixPointsActivity.this, OrderClientAfterPaymentActivity.class);
                        orderClientAfterPaymentIntent.putExtra("order", order);
                        startActivity(orderClientAfterPaymentIntent);
                        // Finishing keeps Back from returning to a payment that is already done;
                        // RESULT_OK closes the payment choice under it.
                        OrderPayWithMirotixPointsActivity.this.setResult(RESULT_OK, null);
                        OrderPayWithMirotixPointsActivity.this.finish();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(retrofitError, OrderPayWithMirotixPointsActivity.this, getLayoutInflater());
                    }
                });

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetch Client's profile
        loader.show();

        // Fetched in onResume, not onCreate, so returning from BuyMirotixCreditsActivity shows the
        // new balance and re-checks it against the price.
        MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new Callback<Client>() {

            @Override
            public void success(Client client, Response response) {

                loader.dismiss();

                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
                // Balances are in cents, so 1250 is scaled by 0.01 and shown as 12,50 € in French
                // currency format.
                walletAmount.setText(format.format(client.credit.balance * 0.01));
                orderPrice.setText(format.format(order.price * 0.01));

                // Both values are in cents, and an equal balance is enough to pay. With price
                // 1500, a balance of 1500 shows the payment button, while a balance of 1200 turns
                // the wallet red and shows the buy-credits panel.
                if (order.price > client.credit.balance) {

                    walletAmount.setTextColor(OrderPayWithMirotixPointsActivity.this.getResources().getColor(R.color.mirotix_red));
                    buyCreditsLayout.setVisibility(View.VISIBLE);
                    paymentButton.setVisibility(View.GONE);

                    // The buy-credits screen is not started for a result, so coming back runs
                    // onResume again and rechecks the new balance.
                    buyCreditsButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(OrderPayWithMirotixPointsActivity.this, BuyMirotixCreditsActivity.class);
                            startActivity(intent);
                        }
                    });

                }
                else {

                    // Both branches set colour and visibility explicitly, because an earlier
                    // onResume may have left the shortfall state on screen.
                    walletAmount.setTextColor(Color.WHITE);
                    buyCreditsLayout.setVisibility(View.GONE);
                    paymentButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On a failed fetch the wallet text, colours and button visibility stay as they
                // were before this resume.
                loader.dismiss();
                WebServiceErrorHandler.handleFailure(retrofitError, OrderPayWithMirotixPointsActivity.this, getLayoutInflater());
            }
        });

    }
}
