/*
 * Shown with an order passed in the launching intent, this screen asks the user to rate the app
 * before continuing. Both buttons forward the same order to AddAddressToFavoriteActivity and then
 * close this screen. The yes button also opens the store listing and records an is_rated flag in
 * its own preferences file. The views are looked up in onCreate and their listeners are attached
 * in onStart, so the lifecycle order guarantees the fields are set before use.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.mirotix.android.domain.Order;

public class RateApplicationActivity extends Activity {
    private String authLogin;
    private String authToken;
    /**
     * Separate preferences file that holds only the is_rated flag written by the yes button.
     */
    private SharedPreferences ratingPreferences;
    private TextView yesRateButton;
    private TextView noRateButton;
    private boolean isRated;
    /**
     * Read from the "order" extra. getSerializableExtra returns null when the extra is absent, and
     * that value is forwarded unchanged.
     */
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_application);

        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        ratingPreferences = getSharedPreferences("mirotix_rate_preferences", MODE_PRIVATE);

        order = (Order) getIntent().getSerializableExtra("order");

        yesRateButton = (TextView) findViewById(R.id.yes_rate_button);
        noRateButton = (TextView) findViewById(R.id.no_rate_button);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // onStart runs each time the screen becomes visible, and setting a listener again replaces
        // the previous one, so no handlers pile up.
        yesRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The favorite screen is started first, so it sits beneath the store page started
                // next. Leaving the store page leads back to it.
                Intent addToFavoriteIntent = new Intent(RateApplicationActivity.this, AddAddressToFavoriteActivity.class);
                addToFavoriteIntent.putExtra("order", order);
                startActivity(addToFavoriteIntent);

                // Get package name
                String appPackageName = getPackageName();

                // Open the store app, or the store web page when no store app is installed
                try {
                    // Only a store app handles the market scheme. When none is installed,
                    // startActivity throws ActivityNotFoundException and the catch falls back to
                    // the web URL with the same package id.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                // commit writes synchronously, so the flag is on disk before finish tears the
                // screen down.
                SharedPreferences.Editor e = ratingPreferences.edit();
                e.putBoolean("is_rated", true);
                e.commit();

                finish();

            }
        });


        // The no button forwards the order the same way but leaves is_rated untouched.
        noRateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent addToFavoriteIntent = new Intent(RateApplicationActivity.this, AddAddressToFavoriteActivity.class);
                addToFavoriteIntent.putExtra("order", order);
                startActivity(addToFavoriteIntent);
                finish();
            }
        });
    }
}
