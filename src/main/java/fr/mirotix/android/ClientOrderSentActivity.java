/*
 * Shows a waiting screen after a client's order is sent: a map centred on the order's start, a
 * countdown wheel and three indicator images that turn to the refuse image as the deadline nears.
 * Two Runnables share one Handler. checkOrderStatus polls the current order every
 * TEN_SEC_REFRESH_PERIOD and opens the workflow screen once the order is "started".
 * progressWheelProgression redraws the countdown every second, but only between onResume and
 * onPause. Back and the cancel image both open the cancel screen with request code 10, and an OK
 * result from it closes this screen.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.progresswheel.ProgressWheel;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientOrderSentActivity extends Activity {

    private ImageView cancelOrder;
    private ImageView refreshButton;
    /**
     * Epoch milliseconds parsed from the order's ISO strings in onStart; 0 when the field is null.
     */
    private long createdTime;
    private long endTime;
    private Order order;
    private String authLogin;
    private String authToken;
    private ProgressDialog loader;
    /**
     * One Handler shared by both Runnables, so their callbacks run on the thread that built the
     * activity and can touch views directly.
     */
    private Handler customHandler = new Handler();
    /**
     * Key of the order for which a next screen was already started; empty at first. It stops the
     * poll and the refresh button from both launching a screen for the same order.
     */
    private String alreadyLaunchedOrder = "";
    private ProgressWheel progressWheel;
    private MapView map;
    private ImageView taxy1;
    private ImageView taxy2;
    private ImageView taxy3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_sent);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        cancelOrder = (ImageView) findViewById(R.id.cancel_order);
        refreshButton = (ImageView) findViewById(R.id.refresh_button);
        taxy1 = (ImageView) findViewById(R.id.taxy_1);
        taxy2 = (ImageView) findViewById(R.id.taxy_2);
        taxy3 = (ImageView) findViewById(R.id.taxy_3);
        //Google Maping - START
        map = (MapView) findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it by hand; onResume, onPause and
        // onDestroy below do the same.
        map.onCreate(savedInstanceState);
        map.onResume();
        try {
            // A failed initialisation is only logged, and map setup carries on regardless.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        GoogleMap googleMap = map.getMap();
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.setMyLocationEnabled(true);
        //Google Maping - END
        loader = AnimUtils.setUpLoadingSpinner(this);
        //personal data (login, token) - START
        SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
        //personal data (login, token) - END
        order = (Order) getIntent().getSerializableExtra("order");
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(order.start.location.position.latitude, order.start.location.position.longitude), Constants.MAP_DEFAULT_RADIUS));
        // The first poll runs one period after creation; the Runnable then reschedules itself.
        customHandler.postDelayed(checkOrderStatus, Constants.TEN_SEC_REFRESH_PERIOD);
    }

    @Override
    public void onStart() {
        super.onStart();
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
        // A missing expiresAt gives endTime 0, so remainingTime is negative on the first wheel
        // tick and the screen jumps straight to NoMirotixAvailableActivity.
        createdTime = (order.createdAt != null) ? formatter.parseMillis(order.createdAt) : 0;
        endTime = (order.expiresAt != null) ? formatter.parseMillis(order.expiresAt) : 0;
        // Listeners are set again on every onStart, replacing the previous ones.
        cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cancelOrderIntent = new Intent(ClientOrderSentActivity.this, ClientOrderCancelActivity.class);
                cancelOrderIntent.putExtra("order", order);
                startActivityForResult(cancelOrderIntent, 10);
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.show();
                MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "client", new Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        loader.dismiss();
                        if("started".equals(order.status)){
                            if (!alreadyLaunchedOrder.equals(order.key)) {
                                Intent intent = new Intent(ClientOrderSentActivity.this, ClientOrderWorkflowActivity.class);
                                intent.putExtra("order", order);
                                intent.putExtra("launch_started_popup", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                                // finish() only asks for the activity to close, so recording the
                                // key afterwards still blocks a second launch from a late
                                // callback.
                                alreadyLaunchedOrder = order.key;
                            }
                        } else if(!"sent".equals(order.status) && !"created".equals(order.status)) {
                            if (!alreadyLaunchedOrder.equals(order.key)) {
                                Intent intent = new Intent(ClientOrderSentActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("launch_started_popup", true);
                                intent.putExtra("order", order);
                                startActivity(intent);
                                finish();
                                alreadyLaunchedOrder = order.key;
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, ClientOrderSentActivity.this, getLayoutInflater());
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen directly; it always goes through
        // the cancel screen.
        Intent cancelOrderIntent = new Intent(ClientOrderSentActivity.this, ClientOrderCancelActivity.class);
        cancelOrderIntent.putExtra("order", order);
        startActivityForResult(cancelOrderIntent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 comes from both the cancel button and back. Only RESULT_OK closes this
        // screen; any other result keeps the wait going.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
        // The countdown starts one second after resume. It is removed in onPause, while the status
        // poll keeps running until onDestroy.
        customHandler.postDelayed(progressWheelProgression, 1000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
        customHandler.removeCallbacks(progressWheelProgression);
    }

    @Override
    protected void onDestroy() {
        if (loader != null) {
            loader.dismiss();
        }
        // Without this, the self-reposting poll would keep calling the server after the screen is
        // gone.
        customHandler.removeCallbacks(checkOrderStatus);
        map.onDestroy();
        super.onDestroy();
    }

    private Runnable checkOrderStatus = new Runnable() {
        @Override
        public void run() {
            MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "client", new Callback<Order>() {
                @Override
                public void success(Order order, Response response) {
                    if ("started".equals(order.status)) {
                        if (!alreadyLaunchedOrder.equals(order.key)) {
                            Intent intent = new Intent(ClientOrderSentActivity.this, ClientOrderWorkflowActivity.class);
                            intent.putExtra("order", order);
                            intent.putExtra("launch_started_popup", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            alreadyLaunchedOrder = order.key;
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // ignored, the next scheduled check retries
                }
            });
            // The repost is unconditional, even after a launch; only onDestroy stops it.
            customHandler.postDelayed(this, Constants.TEN_SEC_REFRESH_PERIOD);
        }
    };

    private void updateProgressWheelTimer() {
        // Both differences use wall-clock time against server timestamps, so they depend on the
        // device clock matching the server's.
        long now = new Date().getTime();
        long elapsedTime = now - createdTime;
        long remainingTime = endTime - now;
        if (remainingTime > 0) {
            progressWheel.setProgress(calculateProgressFromElapsedTime(elapsedTime));
            // Thresholds on remaining time: above 40 s the bar is green; from 40 s down to just
            // above 20 s it stays green and the first indicator turns to refuse; at 20 s or less
            // the bar is orange and two indicators show refuse.
            if (remainingTime > 40000) {
                progressWheel.setBarColor(getResources().getColor(R.color.mirotix_green));
            } else if (remainingTime <= 40000 && remainingTime > 20000) {
                progressWheel.setBarColor(getResources().getColor(R.color.mirotix_green));
                taxy1.setImageDrawable(getResources().getDrawable(R.drawable.indication_mirotix_refuse));
            } else {
                taxy1.setImageDrawable(getResources().getDrawable(R.drawable.indication_mirotix_refuse));
                taxy2.setImageDrawable(getResources().getDrawable(R.drawable.indication_mirotix_refuse));
                progressWheel.setBarColor(getResources().getColor(R.color.mirotix_orange));
            }
            // The remaining time is truncated to whole seconds, e.g. 25400 ms × 0.001 = 25.4 →
            // "25".
            int remainingSeconds = (int) ((endTime - now) * 0.001);
            progressWheel.setText(String.valueOf(remainingSeconds));
        } else {
            // Once expired, the wheel is drawn full and red at "0" with all three indicators
            // refused, just before leaving for NoMirotixAvailableActivity.
            progressWheel.setProgress(359);
            progressWheel.setBarColor(Color.RED);
            progressWheel.setText("0");
            taxy1.setImageDrawable(getResources().getDrawable(R.drawable.indication_mirotix_refuse));
            taxy2.setImageDrawable(getResources().getDrawable(R.drawable.indication_mirotix_refuse));
            taxy3.setImageDrawable(getResources().getDrawable(R.drawable.indication_mirotix_refuse));
            Intent intent = new Intent(this, NoMirotixAvailableActivity.class);
            startActivity(intent);
            finish();
        }
        // The wheel is redrawn on both branches, including right after the expiry launch.
        progressWheel.refreshWheel();
    }

    private int calculateProgressFromElapsedTime(long elapsedTime) {
        // 0.006 per ms is 360 units per minute, e.g. 30000 ms elapsed → 180. The expiry branch
        // sets 359 as the full value.
        return (int) (elapsedTime * 0.006);
    }

    private Runnable progressWheelProgression = new Runnable() {
        @Override
        public void run() {
            updateProgressWheelTimer();
            // Ticks once per second; onPause removes it, which also happens when finish() closes
            // the screen.
            customHandler.postDelayed(this, 1000L);
        }
    };
}
