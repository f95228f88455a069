/*
 * Asks a driver to confirm cancelling an order, using a portrait or landscape layout chosen at
 * creation. Two buttons share a pair of highlight helpers. The "available" button calls
 * declineOrder with the order key and the stored credentials, then returns to MainActivity on
 * success or closes after reporting an error. The "unavailable" button only changes the highlight
 * and goes to MainActivity without a request. Back also opens MainActivity, and onDestroy
 * dismisses the spinner.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderConfirmDriverCancelActivity extends TitleActionBarActivity {

    private RelativeLayout availableButton;
    private RelativeLayout unavailableButton;
    private TextView availableLabel;
    private TextView unavailableLabel;
    private Order order;

    private String authLogin;
    private String authToken;
    private ProgressDialog loader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is checked only in onCreate. A rotation that recreates the activity picks
        // the matching layout again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_confirm_driver_cancel_landscape);
        } else {
            setContentView(R.layout.activity_confirm_driver_cancel);
        }

        final View mainLayout = findViewById(R.id.main_layout);
        // The screen and both buttons start black. The click helpers later turn one button green
        // or orange.
        mainLayout.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        availableButton = (RelativeLayout) findViewById(R.id.available_button);
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        unavailableButton = (RelativeLayout) findViewById(R.id.unavailable_button);
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        availableLabel = (TextView) findViewById(R.id.available_label);
        unavailableLabel = (TextView) findViewById(R.id.unavailable_label);

        actionBarTitle.setText("ANNULER LA COURSE ?");

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        //Instantiate the loader spinner animations
        loader = AnimUtils.setUpLoadingSpinner(OrderConfirmDriverCancelActivity.this);


        // get the order from the intent
        order = (Order) getIntent().getSerializableExtra("order");


        // Reads order.key on click, so the intent must carry an "order" extra. The spinner is
        // shown before the request and dismissed in both callbacks.
        availableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loader.show();
                availableClickColorsChanges();
                //web service
                MirotixWebServices.getInstance().declineOrder(authLogin, authToken, order.key, new retrofit.Callback<ErrorResponse>() {
                    @Override
                    public void success(ErrorResponse errorResponse, Response response) {
                        loader.dismiss();
                        Intent restartIntent = new Intent(OrderConfirmDriverCancelActivity.this, MainActivity.class);
                        // CLEAR_TOP with NEW_TASK brings MainActivity forward and clears the
                        // activities above an existing instance, so back navigation does not
                        // return to this order.
                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(restartIntent);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, OrderConfirmDriverCancelActivity.this, OrderConfirmDriverCancelActivity.this.getLayoutInflater());
                        // Closes even on failure, after the handler has reported the error, so the
                        // user does not stay on this screen to retry.
                        finish();
                    }
                });
            }
        });

        unavailableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                unavailableClickColorsChanges();
                // No request is made here. The order is left as it is, and MainActivity opens
                // without any clearing flags.
                Intent intent = new Intent(OrderConfirmDriverCancelActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back takes the same route as the unavailable button, but without the colour change.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-visible spinner from outliving the activity window, for
        // example when the activity finishes while a request is pending.
        if (loader != null) {
            loader.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Marks the available choice by turning its button green and the other button black, and swaps
     * the left icons of both labels.
     */
    protected void availableClickColorsChanges() {
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_selected, 0, 0, 0);
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
        availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);
    }

    /**
     * Mirror of availableClickColorsChanges, with orange for the unavailable button and black for
     * the available one.
     */
    protected void unavailableClickColorsChanges() {
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_selected, 0, 0, 0);
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_orange));
        unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_default, 0, 0, 0);
    }
}
