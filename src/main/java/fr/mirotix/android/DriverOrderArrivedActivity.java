/*
 * Last step ("4/4") of the ride flow: shows the order's pickup and drop-off addresses and a single
 * button. The order arrives as a serializable intent extra. Tapping the button turns it green,
 * fetches the order again by key, and hands the fresh copy to the amount-entry screen, closing
 * this one with no transition animation. If the fetch fails, the error is handled and the user is
 * sent to the main screen instead.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverOrderArrivedActivity extends TitleActionBarActivity {

    private RelativeLayout availableButton;
    private TextView availableLabel;
    private TextView departureAddressFirst;
    private TextView departureAddressSecond;
    private TextView arrivalAddressFirst;
    private TextView arrivalAddressSecond;
    private ProgressDialog loader;
    /**
     * Set from the starting screen's "order" extra. onStart dereferences order.start without a
     * check, so the extra must be present.
     */
    private Order order;
    private String authToken;
    private String authLogin;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_order_arrived);
        availableButton = (RelativeLayout) findViewById(R.id.available_button);
        availableLabel = (TextView) findViewById(R.id.available_label);
        // Starts black; the click handler switches it to green with a check icon, so the colour
        // shows that the tap has been taken.
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

        departureAddressFirst = (TextView) findViewById(R.id.departure_address_first);
        departureAddressSecond = (TextView) findViewById(R.id.departure_address_second);
        arrivalAddressFirst = (TextView) findViewById(R.id.arrival_address_first);
        arrivalAddressSecond = (TextView) findViewById(R.id.arrival_address_second);

        actionBarTitle.setText("4/4 FIN DE COURSE");
        order = (Order) getIntent().getSerializableExtra("order");
        mSharedPreferences = getSharedPreferences("mirotix_preferences", Activity.MODE_PRIVATE);
        // One spinner is made per screen and reused for each tap.
        loader = AnimUtils.setUpLoadingSpinner(this);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
    }

    @Override
    public void onStart() {
        super.onStart();

        departureAddressFirst.setText(order.start.location.address.street);
        // The second line is the zip code and city joined by a space, for example "75001 Paris".
        departureAddressSecond.setText(order.start.location.address.zipCode + " " + order.start.location.address.city);

        // An order may have no destination; the arrival lines then keep their layout text.
        if (order.finish != null) {
            arrivalAddressFirst.setText(order.finish.location.address.street);
            arrivalAddressSecond.setText(order.finish.location.address.zipCode + " " + order.finish.location.address.city);
        }


        availableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
                // The icon goes on the left side only; the zeros mean no drawable on the top,
                // right and bottom.
                availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);
                loader.show();

                // The order is fetched again by key rather than passed on as received, so the next
                // screen gets the server's current copy.
                MirotixWebServices.getInstance().fetchOrder(order.key, new retrofit.Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        loader.dismiss();

                        Intent setAmountModeIntent = new Intent(DriverOrderArrivedActivity.this, OrderSetCourseAmountActivity.class);
                        setAmountModeIntent.putExtra("order", order);
                        // Together with overridePendingTransition(0, 0), this makes the switch to
                        // the next screen happen with no visible transition.
                        setAmountModeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(setAmountModeIntent);
                        overridePendingTransition(0, 0);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DriverOrderArrivedActivity.this, getLayoutInflater());

                        // Whatever the error, the flow is abandoned. CLEAR_TOP closes any screens
                        // above an existing main screen instance, so the ride screens are not left
                        // on the back stack.
                        Intent mainIntent = new Intent(DriverOrderArrivedActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                        finish();
                    }
                });
            }
        });
    }

}
