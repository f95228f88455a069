/*
 * Shows the signed-in driver's account: avatar, name, current car, number of past orders, and
 * sales totals for the day, week and month. Views are looked up in onCreate, and the click
 * handlers are bound in onStart. The driver is fetched again on every onResume, so coming back
 * from the edit or car screens refreshes the figures. The fetched driver is kept in driverInfo,
 * which the profile and vehicle handlers read; it stays null until the first fetch succeeds.
 * loader, authLogin, authToken and actionBarTitle are not declared here and are inherited.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverAccountActivity extends LeftDrawerTitleActionBarActivity {

    private ImageView avatar;
    private TextView driverNameView;
    private TextView vehicleValue;
    private TextView historyValue;
    private TextView dayStatsValue;
    private TextView weekStatsValue;
    private TextView monthStatsValue;

    private TextView myProfileButton;
    private RelativeLayout vehicleButton;
    private RelativeLayout historyButton;
    private RelativeLayout messagerieButton;

    /**
     * Null until the first fetch in onResume succeeds, and replaced on each later success. A
     * failed fetch leaves it as it was.
     */
    private Driver driverInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_account);
        actionBarTitle.setText("INFORMATION DE COMPTE");

        avatar = (ImageView) findViewById(R.id.avatar);
        driverNameView = (TextView) findViewById(R.id.driver_name);

        vehicleValue = (TextView) findViewById(R.id.vehicle_value);
        historyValue = (TextView) findViewById(R.id.history_value);
        dayStatsValue = (TextView) findViewById(R.id.day_stats_value);
        weekStatsValue = (TextView) findViewById(R.id.week_stats_value);
        monthStatsValue = (TextView) findViewById(R.id.month_stats_value);
        myProfileButton = (TextView) findViewById(R.id.my_profile_button);
        vehicleButton = (RelativeLayout) findViewById(R.id.vehicle_layout);
        historyButton = (RelativeLayout) findViewById(R.id.history_layout);
        messagerieButton = (RelativeLayout) findViewById(R.id.messagerie_layout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bound in onStart, so the listeners are set again each time the screen becomes visible;
        // each call replaces the earlier listener.
        myProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit form needs the driver, so nothing opens until the fetch has answered.
                if (driverInfo == null) {
                    return;
                }
                Intent modifyAccount = new Intent(DriverAccountActivity.this, RegisterDriverActivity.class);
                modifyAccount.putExtra("modify", true);
                // The whole driver object goes into the extra, so Driver must be Serializable or
                // Parcelable for putExtra to accept it.
                modifyAccount.putExtra("driver_info", driverInfo);
                startActivity(modifyAccount);
            }
        });

        vehicleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DriverAccountActivity.this, ChooseCarActivity.class);
                // Before the fetch has answered, the screen opens with no current car.
                intent.putExtra("currentCar", driverInfo != null ? driverInfo.car : null);
                startActivity(intent);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent historyIntent = new Intent(DriverAccountActivity.this, OrdersHistoryActivity.class);
                startActivity(historyIntent);
            }
        });

        messagerieButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent serviceChatIntent = new Intent(DriverAccountActivity.this, ServiceChatActivity.class);
                startActivity(serviceChatIntent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume and dismissed by whichever callback answers.
        loader.show();
        MirotixWebServices.getInstance().fetchDriver(authLogin, authToken, new retrofit.Callback<Driver>() {
            @Override
            public void success(Driver driver, Response response) {
                // Stored before the views are filled, so the profile and vehicle buttons work from
                // the moment this callback runs.
                driverInfo = driver;
                loader.dismiss();
                // Picasso loads the avatar URL asynchronously, so the image may appear after the
                // text fields.
                Picasso.with(getApplicationContext()).load(driver.avatar).into(avatar);
                driverNameView.setText(driver.firstName + " " + driver.lastName);

                vehicleValue.setText(driver.car.title);

                String historyCount = String.valueOf(driver.ordersCount);
                historyValue.setText(historyCount);

                // The French currency format uses a comma as the decimal separator and adds the
                // euro sign.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);

                // Sales amounts are in cents
                int salesDayCount = driver.statistics != null ? driver.statistics.salesDay : 0;
                dayStatsValue.setText(format.format(salesDayCount * 0.01));

                int salesWeekCount = driver.statistics != null ? driver.statistics.salesWeek : 0;
                weekStatsValue.setText(format.format(salesWeekCount * 0.01));

                int salesMonthCount = driver.statistics != null ? driver.statistics.salesMonth : 0;
                monthStatsValue.setText(format.format(salesMonthCount * 0.01));
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                // On failure the views keep whatever an earlier fetch put there, or their layout
                // defaults.
                WebServiceErrorHandler.handleFailure(error, DriverAccountActivity.this, getLayoutInflater());
            }
        });

    }
}
