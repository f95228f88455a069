/*
 * Runs the driver's screen while an order is in progress. It shows the start and finish addresses,
 * switches between a map and a driving-mode panel, and ends the screen once the order is canceled.
 * onCreate binds the views and the map, reads the order from the intent and the credentials from
 * preferences, and starts two self-rescheduling Handler loops. One loop polls the server for the
 * current order. The other refreshes the chat badge and pushes the driver's last known position. A
 * local broadcast with a canceled status triggers the same server check, and a confirmed
 * "canceled" status wakes the screen, clears the map settings, opens DriverMainActivity and
 * finishes.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Position;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;

import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverOrderWorkflowActivity extends TitleActionBarActivity implements LocationListener {
    /**
     * Preferences file "mirotix_preferences", read once in onCreate for the X-Auth-Login and
     * X-Auth-Token values sent with every server call.
     */
    protected SharedPreferences mSharedPreferences;
    /**
     * Taken from the "order" intent extra. onStart dereferences start.location.address, so the
     * intent must carry an order with a start; finish may be null.
     */
    protected Order order;
    protected RelativeLayout availableButton;
    protected RelativeLayout unavailableButton;
    protected TextView availableLabel;
    protected TextView unavailableLabel;
    protected RelativeLayout drivingModeLayout;
    protected RelativeLayout viewToggleButton;
    protected ImageView chatButton;
    protected ImageView arrivalImage;
    protected TextView arrivalAddressFirst;
    protected TextView arrivalAddressSecond;
    /**
     * File "mirotix_settings_preferences" holding show_map and show_traffic. Both cancel paths
     * clear it, so the next screen falls back to their defaults of true.
     */
    private SharedPreferences mapSettingsPreferences;
    protected TextView viewToggleLabel;
    private ImageView viewToggleImage;
    /**
     * Read once in onCreate and used by onStart to pick the view. The toggle button decides from
     * the map's visibility instead of this field.
     */
    private boolean showMap;
    private boolean showTraffic;
    protected MapView mapView;
    protected GoogleMap googleMap;
    protected ImageView departureImage;
    protected TextView departureAddressFirst;
    protected TextView departureAddressSecond;
    /**
     * File "mirotix_messages_preferences", whose new_message flag drives the chat badge.
     */
    private SharedPreferences messagesPreferences;
    private Location currentDriverLocation;
    /**
     * Last known fix taken in onCreate, used only to place the first camera position.
     */
    protected Location location;
    protected LocationManager locationManager;
    /**
     * Created on the UI thread, so both periodic runnables run there and can update views
     * directly.
     */
    private Handler customHandler = new Handler();
    protected ProgressDialog loader;
    protected String authLogin;
    protected String authToken;
    /**
     * Set at the end of onCreate and used only by the cancel callbacks to wake the screen.
     */
    private PowerManager powerManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity, not just while it is visible.
     */
    private BroadcastReceiver mMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showMap and showDrivingMode null-check the toggle label and image, so a layout may omit
        // those views.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_driver_order_workflow_landscape);
        } else {
            setContentView(R.layout.activity_driver_order_workflow);
        }

        // Show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Defaults to true when the key is absent, for example right after a cancel cleared this
        // file.
        mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", MODE_PRIVATE);
        showMap = mapSettingsPreferences.getBoolean("show_map", true);

        mapView = (MapView) findViewById(R.id.mapView);
        drivingModeLayout = (RelativeLayout) findViewById(R.id.driving_mode_layout);
        viewToggleButton = (RelativeLayout) findViewById(R.id.view_toggle_button);
        viewToggleLabel = (TextView) findViewById(R.id.view_toggle_label);
        viewToggleImage = (ImageView) findViewById(R.id.view_toggle_image);
        availableButton = (RelativeLayout) findViewById(R.id.available_button);
        // Both buttons start black, the same state resetButtonsColors restores on every resume.
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        unavailableButton = (RelativeLayout) findViewById(R.id.unavailable_button);
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        chatButton = (ImageView) findViewById(R.id.chat_button);
        messagesPreferences = getSharedPreferences("mirotix_messages_preferences", MODE_PRIVATE);
        // This only ever switches the icon to the notification version; nothing here switches it
        // back.
        final boolean hasNewMessage = messagesPreferences.getBoolean("new_message", false);
        if(hasNewMessage){
            chatButton.setImageDrawable(getResources().getDrawable(R.drawable.mirotix_btn_message_notif));
        }
        departureImage = (ImageView) findViewById(R.id.departure_image);
        departureAddressFirst = (TextView) findViewById(R.id.departure_address_first);
        departureAddressSecond = (TextView) findViewById(R.id.departure_address_second);
        arrivalImage = (ImageView) findViewById(R.id.arrival_image);
        arrivalAddressFirst = (TextView) findViewById(R.id.arrival_address_first);
        arrivalAddressSecond = (TextView) findViewById(R.id.arrival_address_second);
        availableLabel = (TextView) findViewById(R.id.available_label);
        unavailableLabel = (TextView) findViewById(R.id.unavailable_label);

        // MapView needs its host's lifecycle forwarded. onResume is also called here right away so
        // the map draws, and again in the activity's own onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // Gets to GoogleMap from the MapView and does initialization stuff
        try {
            // An initialization failure is only printed and setup continues.
            MapsInitializer.initialize(this.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        showTraffic = mapSettingsPreferences.getBoolean("show_traffic", true);

        googleMap = mapView.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setTrafficEnabled(showTraffic);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // With no last known fix, the camera keeps its default position.
        location = getLocation();
        if (location != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_DEFAULT_RADIUS));
        }

        order = (Order) getIntent().getSerializableExtra("order");
        mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        loader = AnimUtils.setUpLoadingSpinner(this);
        // Missing credentials become empty strings rather than null.
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");

        // Receiver
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The loc-key extra carries a prefixed status, e.g. "pn_order_canceled" becomes
                // "canceled". Any other status is ignored.
                String status = intent.getStringExtra("loc-key").replace("pn_order_", "");
                if ("canceled".equals(status)) {
                    // The push alone does not end the workflow. The order is fetched again, and
                    // only a server status of "canceled" acts.
                    MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "driver", new Callback<Order>() {
                        @Override
                        public void success(Order updatedOrder, Response response) {
                            if ("canceled".equals(updatedOrder.status)) {
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
                                // The 3000 ms timeout releases the lock by itself, so no release
                                // call is needed.
                                wakeLock.acquire(3000);
                                Intent i = new Intent(DriverOrderWorkflowActivity.this, DriverMainActivity.class);
                                // Builds the flag key from the status, giving "pn_order_canceled"
                                // set to true for DriverMainActivity to read.
                                i.putExtra("pn_order_" + updatedOrder.status, true);
                                // CLEAR_TOP removes any activities stacked above an existing
                                // DriverMainActivity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SharedPreferences.Editor editor = mapSettingsPreferences.edit(); // clear settings
                                // commit writes synchronously, so show_map and show_traffic are
                                // already cleared when the next map screen reads them.
                                editor.clear();
                                editor.commit();
                                startActivity(i);
                                finish();
                            }
                        }

                        // Failures are ignored. The checkOrderCancelled loop keeps polling anyway.
                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                }
            }
        };

        // Register to receive message
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("driver_order_workflow_notification_broadcast"));

        // Neither loop runs at once. Each first runs after its delay and then reschedules itself.
        customHandler.postDelayed(checkOrderCancelled, Constants.FIFTEEN_SEC_REFRESH_PERIOD);
        customHandler.postDelayed(driverPositionPeriodicUpdate, Constants.TWENTY_SEC_REFRESH_PERIOD);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The second line joins zip code and city with a space, e.g. "75001" and "Paris" give
        // "75001 Paris".
        departureAddressFirst.setText(order.start.location.address.street);
        departureAddressSecond.setText(order.start.location.address.zipCode + " " + order.start.location.address.city);
        // With no finish, the arrival lines keep whatever text the layout gives them.
        if (order.finish != null) {
            arrivalAddressFirst.setText(order.finish.location.address.street);
            arrivalAddressSecond.setText(order.finish.location.address.zipCode + " " + order.finish.location.address.city);
        }

        if (showMap) {
            showMap();
        } else {
            showDrivingMode();
        }


        // Listeners are set again on every onStart. Each call replaces the previous listener, so
        // clicks do not stack.
        unavailableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button turns orange before the cancel confirmation opens. onResume turns it
                // back to black when the driver returns.
                unavailableClickColorsChanges();
                Intent intent = new Intent(DriverOrderWorkflowActivity.this, OrderConfirmDriverCancelActivity.class);
                intent.putExtra("order", order);
                startActivity(intent);
            }
        });

        viewToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is persisted with apply, which writes in the background; the screen
                // changes immediately either way.
                if (View.GONE == mapView.getVisibility()) {
                    showMap();
                    SharedPreferences.Editor editor = mapSettingsPreferences.edit();
                    editor.putBoolean("show_map", true);
                    editor.apply();
                } else {
                    showDrivingMode();
                    SharedPreferences.Editor editor = mapSettingsPreferences.edit();
                    editor.putBoolean("show_map", false);
                    editor.apply();
                }
            }
        });

        // The chat screen receives the same order object this screen was started with.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DriverOrderWorkflowActivity.this, OrderChatActivity.class);
                intent.putExtra("order", order);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with mapView.onPause in onPause; the map must see every resume and pause.
        mapView.onResume();
        // Location updates are requested even while GPS is off: the request stays registered, so
        // GPS fixes come again, and onProviderEnabled fires, once it is turned back on.
        subscribeLocation();

        // Resets any orange or green highlight left from a click before another screen opened.
        resetButtonsColors();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // removeUpdates drops both the network and the GPS requests made by subscribeLocation,
        // because both use this listener.
        unsubscribeLocation();
    }


    @Override
    protected void onDestroy() {
        if (loader != null) {
            loader.dismiss();
        }

        customHandler.removeCallbacks(checkOrderCancelled);
        customHandler.removeCallbacks(driverPositionPeriodicUpdate);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Fixes delivered here are not read. The position sent to the server comes from getLocation's
     * last known fix instead.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only GPS coming back re-subscribes; a returning network provider is left to the
        // registration that already exists.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            subscribeLocation();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // The listener stays registered, so that onProviderEnabled hears GPS come back.
    }

    private void subscribeLocation() {
        // Both providers share the same time and distance thresholds and the same listener, so one
        // removeUpdates clears both.
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, Constants.DRIVER_LOCATION_REFRESH_TIME, Constants.DRIVER_LOCATION_REFRESH_DISTANCE, this);
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, Constants.DRIVER_LOCATION_REFRESH_TIME, Constants.DRIVER_LOCATION_REFRESH_DISTANCE, this);
    }

    private void unsubscribeLocation() {
        locationManager.removeUpdates(this);
    }

    /**
     * Criteria sets no requirements and enabledOnly is false, so disabled providers are listed
     * too. The result is the first non-null last known fix in list order, not the newest or most
     * accurate, and null when no provider has one.
     */
    protected Location getLocation() {
        Location myLocation = null;
        Criteria criteria = new Criteria();
        List providers = locationManager.getProviders(criteria, false);

        for (Iterator i = providers.iterator(); i.hasNext(); ) {
            String provider = (String) i.next();
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                return loc;
            }
        }

        return myLocation;
    }

    /**
     * Fits the camera around the points. Starting bounds are Integer extremes as doubles, e.g.
     * topmost -2147483648, so the first point replaces each. Points (48.85, 2.35) and (48.86,
     * 2.29) give a northeast corner of (48.86, 2.35) and a southwest corner of (48.85, 2.29).
     */
    public void centerIncidentRouteOnMap(List<LatLng> copiedPoints) {
        if (copiedPoints != null) {
            double topmost = Integer.MIN_VALUE;
            double bottommost = Integer.MAX_VALUE;
            double rightmost = Integer.MIN_VALUE;
            double leftmost = Integer.MAX_VALUE;

            for (LatLng point : copiedPoints) {
                topmost = Math.max(point.latitude, topmost);
                bottommost = Math.min(point.latitude, bottommost);
                rightmost = Math.max(point.longitude, rightmost);
                leftmost = Math.min(point.longitude, leftmost);
            }

            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            bounds.include(new LatLng(topmost, rightmost)).include(new LatLng(bottommost, leftmost));
            // Padding is 20% of the shorter side of the map view, e.g. a 1080 by 1600 view gives
            // 216 px on each edge.
            int margin = (int) (Math.min(mapView.getWidth(), mapView.getHeight()) * 0.2);
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds.build(), mapView.getWidth(), mapView.getHeight(), margin));
        }
    }

    /**
     * Back never simply leaves this screen; it routes the driver to the cancel confirmation with
     * the current order.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, OrderConfirmDriverCancelActivity.class);
        intent.putExtra("order", order);
        startActivity(intent);
    }

    protected void resetButtonsColors() {
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_selected, 0, 0, 0);
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_selected, 0, 0, 0);
    }

    /**
     * Green background and default yes icon mark "available"; the other button goes back to black.
     */
    protected void availableClickColorsChanges() {
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_selected, 0, 0, 0);
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
        availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);
    }

    /**
     * The mirror of availableClickColorsChanges: orange background and default no icon, with the
     * yes button reset to black.
     */
    protected void unavailableClickColorsChanges() {
        availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
        availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_selected, 0, 0, 0);
        unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_orange));
        unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_default, 0, 0, 0);
    }

    /**
     * The toggle shows the view it would switch to: in driving mode it offers "CARTE" with a map
     * icon.
     */
    private void showDrivingMode() {
        mapView.setVisibility(View.GONE);
        if (viewToggleLabel != null) {
            viewToggleLabel.setText("CARTE");
            viewToggleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_map, 0, 0, 0);
        }
        if (viewToggleImage != null) {
            viewToggleImage.setImageResource(R.drawable.btn_map);
        }
        drivingModeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Here the toggle offers "CONDUITE", the driving-mode view, while the map is visible.
     */
    private void showMap() {
        drivingModeLayout.setVisibility(View.GONE);
        if (viewToggleLabel != null) {
            viewToggleLabel.setText("CONDUITE");
            viewToggleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_mode_conduite, 0, 0, 0);
        }
        if (viewToggleImage != null) {
            viewToggleImage.setImageResource(R.drawable.btn_accueil);
        }
        mapView.setVisibility(View.VISIBLE);
    }

    /**
     * The fix comes from getLocation, not from onLocationChanged. With no fix available, nothing
     * is sent on this tick.
     */
    private void updateDriverPosition() {
        currentDriverLocation = getLocation();
        if (null != currentDriverLocation) {
            Marker driverLocationMarker = new Marker();
            driverLocationMarker.type = "position";
            // The domain Location is fully qualified because android.location.Location already
            // owns the short name in this file.
            driverLocationMarker.location = new fr.mirotix.android.domain.Location();
            driverLocationMarker.location.position = new Position();
            driverLocationMarker.location.position.latitude = currentDriverLocation.getLatitude();
            driverLocationMarker.location.position.longitude = currentDriverLocation.getLongitude();
            // The server's answer is only logged. The next tick sends a fresh position regardless
            // of success.
            MirotixWebServices.getInstance().updateDriverPosition(authLogin, authToken, driverLocationMarker,
                    new Callback<ErrorResponse>() {
                        @Override
                        public void success(ErrorResponse errorResponse, Response response) {
                            Log.d("DriverMainActivity", "Driver position updated");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.e("DriverMainActivity", "Error Update Driver");
                        }
                    });

        }
    }

    /**
     * Each tick refreshes the chat badge, pushes the position, and reschedules itself with the
     * ORDER_DRIVER_POSITION delay. The first tick waits TWENTY_SEC_REFRESH_PERIOD.
     */
    private Runnable driverPositionPeriodicUpdate = new Runnable() {
        @Override
        public void run() {
            final boolean hasNewMessage = messagesPreferences.getBoolean("new_message", false);
            if (hasNewMessage) {
                chatButton.setImageDrawable(getResources().getDrawable(R.drawable.mirotix_btn_message_notif));
            }
            updateDriverPosition();
            customHandler.postDelayed(this, Constants.ORDER_DRIVER_POSITION);
        }
    };

    // Timer for checking order status
    private Runnable checkOrderCancelled = new Runnable() {
        @Override
        public void run() {
            // Same cancel handling as the broadcast receiver. It reopens the settings file by name
            // rather than through mapSettingsPreferences, reaching the same file.
            MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "driver", new Callback<Order>() {
                @Override
                public void success(Order updatedOrder, Response response) {
                    if ("canceled".equals(updatedOrder.status)) {
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
                        wakeLock.acquire(3000);
                        Intent i = new Intent(DriverOrderWorkflowActivity.this, DriverMainActivity.class);
                        i.putExtra("pn_order_" + updatedOrder.status, true);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SharedPreferences.Editor editor = getSharedPreferences("mirotix_settings_preferences", MODE_PRIVATE).edit(); // clear settings
                        editor.clear();
                        editor.commit();
                        startActivity(i);
                        finish();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });

            // The next poll is scheduled right away, before the asynchronous response arrives, and
            // whatever that response turns out to be. onDestroy removes it after finish.
            customHandler.postDelayed(this, Constants.FIFTEEN_SEC_REFRESH_PERIOD);
        }
    };
}
