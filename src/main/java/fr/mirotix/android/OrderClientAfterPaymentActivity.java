/*
 * After a completed payment, offers an invoice request, collects an optional rating and comment,
 * and routes the client on to the next screen. onCreate reads the credentials, the "order",
 * "hide_facture_layout" and "launch_popup" extras, and the "is_rated" flag from the rate
 * preferences. onStart shows the confirmation popup once and attaches the button handlers. The
 * next-step button either skips rating or posts the rating to the server, then opens the
 * application rating screen or the add-to-favourite screen depending on is_rated and the score.
 * Choosing an invoice opens the facturation screen for a result, and this screen closes when that
 * returns RESULT_OK.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.requestbody.JSONParams;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderClientAfterPaymentActivity extends Activity {

    private LinearLayout factureLayout;
    private TextView yesFactureButton;
    private TextView noFactureButton;
    private TextView nextStepButton;
    private RatingBar rating;
    private EditText comment;
    private ScrollView factureScrollView;

    /**
     * Taken from the intent. When true, the invoice question is hidden as soon as onStart runs.
     */
    private boolean hideFactureLayout;
    /**
     * True only until the popup has been shown once.
     */
    private boolean launchPopup;
    /**
     * Read once in onCreate, and decides whether the application rating screen is still offered.
     */
    private boolean isRated;

    private ProgressDialog loader;
    private Order order;
    /**
     * Sound player created by the popup and released in onDestroy if it exists.
     */
    private MediaPlayer mp;

    private String authLogin;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_client_after_payment);

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        //Instantiate the loader spinner animations
        loader = AnimUtils.setUpLoadingSpinner(OrderClientAfterPaymentActivity.this);

        hideFactureLayout = getIntent().getBooleanExtra("hide_facture_layout", false);
        // get the order from the intent
        order = (Order) getIntent().getSerializableExtra("order");
        launchPopup = getIntent().getBooleanExtra("launch_popup", false);

        factureLayout = (LinearLayout) findViewById(R.id.facture_layout);
        yesFactureButton = (TextView) findViewById(R.id.yes_facture_button);
        noFactureButton = (TextView) findViewById(R.id.no_facture_button);
        rating = (RatingBar) findViewById(R.id.rating);
        comment = (EditText) findViewById(R.id.comment);
        nextStepButton = (TextView) findViewById(R.id.next_step_button);
        factureScrollView = (ScrollView) findViewById(R.id.facture_scroll_view);

        // Kept in a preferences file separate from the credentials, and defaults to false when it
        // has never been written.
        isRated = getSharedPreferences("mirotix_rate_preferences", MODE_PRIVATE).getBoolean("is_rated", false);

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (launchPopup) {
            // onStart runs again each time the activity returns to the foreground, so the flag is
            // cleared both in the field and in the intent extra to keep the popup from showing
            // twice.
            launchPopUp(getIntent());
            launchPopup = false;
            getIntent().putExtra("launch_popup", launchPopup);
        }

        if (hideFactureLayout) {
            factureLayout.setVisibility(View.GONE);
        }

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when the bar is at zero or below and the comment is empty. Any
                // nonzero rating or any comment text takes the web service branch.
                if (rating.getRating() <= 0 && (comment.getText().toString() == null || comment.getText().toString().isEmpty())) {
                    // Without a rating, users who have already rated the application go to the
                    // favourite screen and the rest go to the application rating screen. finish
                    // keeps this screen off the back stack.
                    if(isRated) {
                        Intent addToFavoriteIntent = new Intent(OrderClientAfterPaymentActivity.this, AddAddressToFavoriteActivity.class);
                        addToFavoriteIntent.putExtra("order", order);
                        startActivity(addToFavoriteIntent);
                    } else {
                        Intent rateAppliIntent = new Intent(OrderClientAfterPaymentActivity.this, RateApplicationActivity.class);
                        rateAppliIntent.putExtra("order", order);
                        startActivity(rateAppliIntent);
                    }
                    finish();
                } else {
                    loader.show();
                    JSONParams params = new JSONParams();
                    // The float rating is truncated, so 3.5 stars is sent as 3. A comment with
                    // zero stars sends a score of 0.
                    params.ratingScore = (int) rating.getRating();
                    params.ratingcomment = comment.getText().toString();
                    //call web service
                    MirotixWebServices.getInstance().rateCourse(authLogin, authToken, order.key, params, new Callback<Order>() {
                        @Override
                        public void success(Order order, Response response) {
                            loader.dismiss();
                            // Only a user who has not rated the application and gave at least
                            // three stars is sent to rate it. For example, 2 stars with a comment
                            // goes to the favourite screen, and 4 stars with is_rated true does
                            // too.
                            if (!isRated && rating.getRating() >= 3) {
                                Intent rateAppliIntent = new Intent(OrderClientAfterPaymentActivity.this, RateApplicationActivity.class);
                                rateAppliIntent.putExtra("order", order);
                                startActivity(rateAppliIntent);
                            } else {
                                Intent addToFavoriteIntent = new Intent(OrderClientAfterPaymentActivity.this, AddAddressToFavoriteActivity.class);
                                addToFavoriteIntent.putExtra("order", order);
                                startActivity(addToFavoriteIntent);
                            }
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            loader.dismiss();
                            // On failure the activity stays open with the rating and comment kept,
                            // so the user can submit again.
                            WebServiceErrorHandler.handleFailure(error, OrderClientAfterPaymentActivity.this, OrderClientAfterPaymentActivity.this.getLayoutInflater());
                        }
                    });
                }
            }
        });

        yesFactureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent orderFacturationIntent = new Intent(OrderClientAfterPaymentActivity.this, OrderFacturationActivity.class);
                orderFacturationIntent.putExtra("order", order);
                // Request code 10 is the one matched in onActivityResult.
                startActivityForResult(orderFacturationIntent, 10);
            }
        });

        noFactureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the view by its maximum scroll amount and then removes the invoice
                // section from the layout, leaving the rating controls.
                factureScrollView.scrollTo(0, factureScrollView.getMaxScrollAmount());
                factureLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mp is set only when the popup was launched, so it can be null here.
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }

    /**
     * Displays the payment confirmation pop up and plays its sound
     */
    private void launchPopUp(Intent intent) {
        final Dialog dialog = new Dialog(OrderClientAfterPaymentActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_popup);

        ImageView popupImage = (ImageView) dialog.findViewById(R.id.popup_image);
        TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);

        popupImage.setImageDrawable(getResources().getDrawable(R.drawable.pn_driver_arrived));
        popupText.setText("Merci !\nVotre paiement est bien validé. N'hésitez pas à évaluer cette " +
                "course pour que nous puissions perfectionner notre service. A très vite !");

        // The player is created from the raw sound resource, and the listener set below calls
        // start when onPrepared is invoked.
        mp = MediaPlayer.create(OrderClientAfterPaymentActivity.this, R.raw.pn_order_terminated);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog, and the screen underneath stays as it is.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen once the facturation screen returns RESULT_OK for request 10. Any
        // other result leaves it open.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // CLEAR_TOP with NEW_TASK brings ClientMainActivity forward and clears the activities
        // above an existing instance, rather than stacking a new one on this screen.
        Intent intent = new Intent(OrderClientAfterPaymentActivity.this, ClientMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
