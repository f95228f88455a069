/*
 * Lets the user save the departure address of an Order, and its arrival address if it has one, as
 * favorites, with a checkbox for each. The order comes from the "order" intent extra. Each tap
 * sends one add or remove request to MirotixWebServices, using the login and token kept in the
 * "mirotix_preferences" shared preferences, while a progress dialog is shown. The marker returned
 * by a successful add is kept, so a later uncheck removes that favorite by its key with the
 * "favorite-" prefix cut off. Request failures go to WebServiceErrorHandler. The finish button
 * goes back to MainActivity.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The two markers hold the favorite last added for each address, so a remove request knows which
 * key to send.
 */
public class AddAddressToFavoriteActivity extends TitleActionBarActivity {
    private String authLogin;
    private String authToken;
    private TextView departureAddressFirst;
    private TextView departureAddressSecond;
    private CheckBox departureFavorite;
    private LinearLayout arrivalLayout;
    private View arrivalLine;
    private TextView arrivalAddressFirst;
    private TextView arrivalAddressSecond;
    private CheckBox arrivalFavorite;
    private TextView finishButton;
    private Order order;
    private Marker departureMarker;
    private Marker arrivalMarker;
    private ProgressDialog loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address_to_favorite);
        actionBarTitle.setText("AJOUTER AUX FAVORIS");

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);

        // With no stored login or token the empty default is still sent as a header, and the
        // server answer then goes to the failure handler.
        authLogin =  mSharedPreferences.getString("X-Auth-Login", "");
        authToken =  mSharedPreferences.getString("X-Auth-Token", "");
        order = (Order)getIntent().getSerializableExtra("order");
        // departureMarker starts as the order's own start marker, so an uncheck before any add in
        // this screen sends that marker's key.
        departureMarker = order.start;

        departureAddressFirst = (TextView) findViewById(R.id.departure_address_first);
        departureAddressSecond = (TextView) findViewById(R.id.departure_address_second);
        departureFavorite = (CheckBox) findViewById(R.id.departure_favorite);
        arrivalLayout = (LinearLayout) findViewById(R.id.arrival_layout);
        arrivalLine = findViewById(R.id.arrival_line);
        arrivalAddressFirst = (TextView) findViewById(R.id.arrival_address_first);
        arrivalAddressSecond = (TextView) findViewById(R.id.arrival_address_second);
        arrivalFavorite = (CheckBox) findViewById(R.id.arrival_favorite);
        finishButton = (TextView) findViewById(R.id.finish_button);
        loader = AnimUtils.setUpLoadingSpinner(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible. The texts are filled again, and the
        // listeners below replace earlier ones instead of stacking.
        if (order != null){
            departureAddressFirst.setText(order.start.location.address.street);
            // The second line is zip code and city joined by a space, for example "75001 Paris".
            departureAddressSecond.setText(order.start.location.address.zipCode + " " + order.start.location.address.city);

            if (order.finish != null){
                arrivalAddressFirst.setText(order.finish.location.address.street);
                arrivalAddressSecond.setText(order.finish.location.address.zipCode + " " + order.finish.location.address.city);
                arrivalFavorite.setVisibility(View.VISIBLE);
            } else {
                // An order without a finish hides the whole arrival row and its separator line.
                arrivalLayout.setVisibility(View.GONE);
                arrivalLine.setVisibility(View.GONE);
            }
        }

        departureFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();

                if (departureFavorite.isChecked()){
                    MirotixWebServices.getInstance().addFavorite(authLogin, authToken, order.start, new Callback<Marker>() {
                        @Override
                        public void success(Marker marker, Response response) {
                            loader.dismiss();
                            // The server's marker replaces the order's start marker, so the next
                            // uncheck removes the favorite that was just created.
                            departureMarker = marker;
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            loader.dismiss();
                            WebServiceErrorHandler.handleFailure(error, AddAddressToFavoriteActivity.this, getLayoutInflater());
                        }});
                } else {
                    // Only the part after the prefix is sent, so a key "favorite-42" removes
                    // favorite "42".
                    MirotixWebServices.getInstance().removeFavorite(authLogin, authToken, departureMarker.key.replace("favorite-", ""), new Callback<ErrorResponse>() {
                        @Override
                        public void success(ErrorResponse errorResponse, Response response) {
                            loader.dismiss();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            loader.dismiss();
                            WebServiceErrorHandler.handleFailure(error, AddAddressToFavoriteActivity.this, getLayoutInflater());
                        }});
                }
            }
        });

        arrivalFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This branch makes no request and only hides the checkbox.
                if (order.finish == null){
                    arrivalFavorite.setVisibility(View.INVISIBLE);
                } else{
                    // As for the departure, the checkbox has already toggled: checked means add.
                    if (!arrivalFavorite.isChecked()){
                        loader.show();
                        // arrivalMarker is set only by a successful add below, so this removal
                        // relies on an earlier add made in this screen.
                        MirotixWebServices.getInstance().removeFavorite(authLogin, authToken, arrivalMarker.key.replace("favorite-", ""), new Callback<ErrorResponse>() {
                            @Override
                            public void success(ErrorResponse errorResponse, Response response) {
                                loader.dismiss();
                                // After the server's answer the checkbox is set again to the state
                                // that answer confirms.
                                arrivalFavorite.setChecked(false);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                loader.dismiss();
                                WebServiceErrorHandler.handleFailure(error, AddAddressToFavoriteActivity.this, getLayoutInflater());
                            }});
                    } else {
                        MirotixWebServices.getInstance().addFavorite(authLogin, authToken, order.finish, new Callback<Marker>() {
                            @Override
                            public void success(Marker marker, Response response) {
                                loader.dismiss();
                                arrivalFavorite.setChecked(true);
                                // The returned marker is kept so a later uncheck removes this
                                // favorite by its key.
                                arrivalMarker = marker;
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                loader.dismiss();
                                WebServiceErrorHandler.handleFailure(error, AddAddressToFavoriteActivity.this, getLayoutInflater());
                            }});
                    }
                }
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(AddAddressToFavoriteActivity.this, MainActivity.class);
                // CLEAR_TOP removes every activity above an existing MainActivity in the task and
                // brings that one to the front. This activity is then finished as well.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AddAddressToFavoriteActivity.this.startActivity(mainIntent);
                AddAddressToFavoriteActivity.this.finish();
            }
        });
    }
}
