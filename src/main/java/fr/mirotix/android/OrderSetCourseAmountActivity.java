/*
 * Lets the user enter a fare in euros for an order and sends it to the server in cents as that
 * order's price, then moves on to the wait-for-payment screen. The available button is the submit
 * control: a tap turns it green, shows the spinner and parses the amount. A missing or zero amount
 * shows an error popup and resets the button, while a positive amount calls setOrderPrice. Only
 * the order's key from the intent extra is used to address the request.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.requestbody.JSONParams;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.math.BigDecimal;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderSetCourseAmountActivity extends Activity {

    private EditText courseAmount;
    private RelativeLayout availableButton;
    private TextView availableLabel;
    private ProgressDialog loader;
    private String authLogin;
    private String authToken;
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_course_amount);

        courseAmount = (EditText) findViewById(R.id.course_amount);
        availableButton = (RelativeLayout) findViewById(R.id.available_button);
        availableLabel = (TextView) findViewById(R.id.available_label);
        // The button starts black, turns green while a submit runs, and goes back to black when
        // the amount is rejected.
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        loader = AnimUtils.setUpLoadingSpinner(this);

        order = (Order) getIntent().getSerializableExtra("order");
    }

    @Override
    protected void onStart() {
        super.onStart();

        availableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
                availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);

                loader.show();

                // Only the price is set on the request body here.
                JSONParams params = new JSONParams();

                try {
                    // Euros are converted exactly to cents and digits below the cent are dropped.
                    // "34.60" gives 3460, "12.345" gives 1234, and "0.004" gives 0.
                    params.price = new BigDecimal(courseAmount.getText().toString()).movePointRight(2).intValue();
                }
                catch (RuntimeException e) {
                    // Empty or non-numeric text makes BigDecimal throw NumberFormatException,
                    // which is mapped to 0 so it takes the same error path as a zero amount.
                    params.price = 0;
                }

                // Reached for blank input, unparsable input, or any amount below one cent, such as
                // "0.004".
                if (params.price == 0) {
                    loader.dismiss();
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.custom_error_popup,
                            (ViewGroup) findViewById(R.id.custom_popup_layout));

                    TextView text = (TextView) layout.findViewById(R.id.popup_text);
                    text.setText("Veuillez renseigner un montant, en chiffre, supérieur à zéro.");

                    Toast toast = new Toast(getApplicationContext());
                    // Gravity.FILL stretches the toast over the screen so the popup layout covers
                    // it.
                    toast.setGravity(Gravity.FILL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();

                    availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
                    availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_selected, 0, 0, 0);
                }
                else {
                    // On success the returned order is passed on and this screen finishes, so Back
                    // does not return to the amount entry. On failure the button keeps its green
                    // tapped state.
                    MirotixWebServices.getInstance().setOrderPrice(authLogin, authToken, order.key, params, new Callback<Order>() {

                        @Override
                        public void success(Order order, Response response) {
                            loader.dismiss();
                            Intent pleaseWaitPaymentIntent = new Intent(OrderSetCourseAmountActivity.this, DriverPleaseWaitPaymentActivity.class);
                            pleaseWaitPaymentIntent.putExtra("order", order);
                            startActivity(pleaseWaitPaymentIntent);
                            OrderSetCourseAmountActivity.this.finish();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            loader.dismiss();
                            WebServiceErrorHandler.handleFailure(retrofitError, OrderSetCourseAmountActivity.this, getLayoutInflater());
                        }
                    });
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 with RESULT_OK closes this screen; any other pair is ignored.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            this.finish();
        }
    }
}
