/*
 * Shows a newly offered order to the driver with its pickup address, a map centred on the driver,
 * and a countdown wheel that runs from the order's creation to its expiry. The driver accepts or
 * declines through the web service. Accepting opens the started-order screen with the order the
 * server returns. Declining, a failed decline, or running out of time sends the driver back to the
 * main screen. A handler tick posted each second while the activity is resumed redraws the wheel
 * from the creation and expiry times that onCreate reads.
 */
package fr.mirotix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.progresswheel.ProgressWheel;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverOrderSentActivity extends DrawersActionBarActivity {

	private ProgressWheel progressWheel;
	private TextView orderAddress;
	private RelativeLayout availableButton;
	private TextView availableLabel;
	private RelativeLayout unavailableButton;
	private TextView unavailableLabel;
	private MapView mapView;
	private GoogleMap googleMap;
	/**
	 * Creation and expiry instants of the order in epoch milliseconds, parsed once in onCreate; 0
	 * when the order has no such date.
	 */
	private long createdTime;
	private long endTime;
	private Order order;
	/**
	 * Set from the "launch_popup" extra and cleared once the sound has been requested.
	 */
	private boolean playSound;
	private MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideRightMenuButton();
		// Each orientation has its own layout; both need every view id looked up below, since the
		// views are used without null checks.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.activity_driver_order_sent_landscape);
		} else {
			setContentView(R.layout.activity_driver_order_sent);
		}

		mapView = (MapView) findViewById(R.id.mapView);

		// get the ProgressWheel from the XML
		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

		// get the order address label from the XML
		orderAddress = (TextView) findViewById(R.id.order_address);

		// get the accordingly Buttons from the XML
		availableButton = (RelativeLayout) findViewById(R.id.available_button);
		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		availableLabel = (TextView) findViewById(R.id.available_label);
		unavailableButton = (RelativeLayout) findViewById(R.id.unavailable_button);
		unavailableLabel = (TextView) findViewById(R.id.unavailable_label);
		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

		// The MapView gets the lifecycle calls itself; onCreate must come before getMap, and
		// onResume is called here as well as in onResume.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();

		// A failed initialization is only printed; the screen carries on and still asks the view
		// for its map.
		try {
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		googleMap = mapView.getMap();

		googleMap.setMyLocationEnabled(true);

		// The camera is moved only when a location is already known; otherwise the map keeps its
		// default view.
		if (location != null)
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_DEFAULT_RADIUS));

		// The activity needs an Order in the "order" extra, as every later step reads it without a
		// null check.
		order = (Order) getIntent().getSerializableExtra("order");

		playSound = getIntent().getBooleanExtra("launch_popup", false);

		// Get dates
		DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
		// Joda's ISO parser throws on text that is not ISO 8601. A missing date becomes 0, and an
		// expiry of 0 makes the first tick treat the order as already expired.
		createdTime = order.createdAt != null ? parser.parseMillis(order.createdAt) : 0;
		endTime = order.expiresAt != null ? parser.parseMillis(order.expiresAt) : 0;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playSound) {
			mp = MediaPlayer.create(DriverOrderSentActivity.this, R.raw.pn_new_order);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Both the flag and the intent extra are reset, so neither a later onStart nor an
			// activity rebuilt from the same intent plays the sound again.
			playSound = false;
			getIntent().putExtra("launch_popup", false);
		}

		orderAddress.setText(order.start.location.address.street + " " + order.start.location.address.zipCode + " " + order.start.location.address.city);

		// Listeners are installed on every onStart, each replacing the previous one.
		availableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				availableClickColorsChanges();
				// The loader is shown for the length of the call and dismissed in both callbacks.
				loader.show();
				MirotixWebServices.getInstance().acceptOrder(authLogin, authToken, order.key, new Callback<Order>() {
					@Override
					public void success(Order order, Response response) {
						loader.dismiss();
						Intent confirmIntent = new Intent(DriverOrderSentActivity.this, DriverOrderStartedActivity.class);
						// The callback's order parameter shadows the field, so the next screen
						// gets the order returned by the server, not the one this screen was
						// opened with.
						confirmIntent.putExtra("order", order);
						// The no-animation flag together with overridePendingTransition(0, 0)
						// makes the switch instant.
						confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(confirmIntent);
						overridePendingTransition(0, 0);
						finish();
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						// Only a 409 or 410 response leads back to the main screen as a missed
						// order. Another response is shown by the generic handler and the screen
						// stays. An error with no response goes through the generic handler and
						// closes this screen.
						if (error != null && error.getResponse() != null) {
							// the order was already taken or has expired
							if (error.getResponse().getStatus() == 409 || error.getResponse().getStatus() == 410) {
								Intent intent = new Intent(DriverOrderSentActivity.this, DriverMainActivity.class);
								intent.putExtra("pn_order_missed", true);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} else {
								WebServiceErrorHandler.handleFailure(error, DriverOrderSentActivity.this, getLayoutInflater());
							}
						} else {
							WebServiceErrorHandler.handleFailure(error, DriverOrderSentActivity.this, getLayoutInflater());
							finish();
						}
					}
				});
			}
		});

		unavailableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unavailableClickColorsChanges();
				availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
				unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_orange));
				loader.show();
				MirotixWebServices.getInstance().declineOrder(authLogin, authToken, order.key, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						Intent mainIntent = new Intent(DriverOrderSentActivity.this, DriverMainActivity.class);
						// CLEAR_TOP removes activities above an existing main screen in the task
						// instead of stacking a second one.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// A successful decline wipes the whole "mirotix_settings_preferences"
						// file; commit writes synchronously before the main screen starts.
						SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = mapSettingsPreferences.edit();
						e.clear();
						e.commit();
						startActivity(mainIntent);
						finish();
					}

					@Override
					public void failure(RetrofitError error) {
						// A failed decline still leaves for the main screen after the error is
						// shown, but it does not clear the preferences.
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, DriverOrderSentActivity.this, getLayoutInflater());
						Intent mainIntent = new Intent(DriverOrderSentActivity.this, DriverMainActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}
				});
			}
		});

	}

	/**
	 * The runnable posts itself again each second. onResume starts the chain and onPause removes
	 * it, so the wheel only ticks while the screen is in front.
	 */
	private Handler customHandler = new Handler();
	private Runnable progressWheelProgression = new Runnable() {
		public void run() {
			updateProgressWheelTimer();
			customHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// The first update comes one second after resuming, not at once.
		customHandler.postDelayed(progressWheelProgression, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		customHandler.removeCallbacks(progressWheelProgression);
	}

	@Override
	protected void onDestroy() {
		// mp is created only when the sound flag was set, so it may be null here.
		if (mp != null) {
			mp.release();
		}
		mapView.onDestroy();
		super.onDestroy();
	}


	/**
	 * Recomputed from the clock on every tick, so a late or missed tick causes no drift.
	 */
	private void updateProgressWheelTimer() {

		long now = new Date().getTime();
		long elapsedTime = now - createdTime;
		long remainingTime = endTime - now;

		// Example: created 50 s ago with 10 s left gives progress 50000 * 0.006 = 300, an orange
		// bar and the text "10".
		if (remainingTime > 0) {
			progressWheel.setProgress(calculateProgressFromElapsedTime(elapsedTime));
			// The first two branches pick the same color, so the bar is green while more than 20 s
			// remain and orange from 20 s down.
			if (remainingTime > 40000) {
				progressWheel.setBarColor(getResources().getColor(R.color.mirotix_green));
			} else if (remainingTime <= 40000 && remainingTime > 20000) {
				progressWheel.setBarColor(getResources().getColor(R.color.mirotix_green));
			} else {
				progressWheel.setBarColor(getResources().getColor(R.color.mirotix_orange));
			}
			// Truncates to whole seconds: 12,999 ms left shows "12".
			int remaining = (int) ((endTime - now) * 0.001);
			progressWheel.setText(String.valueOf(remaining));
		} else {
			// On expiry the wheel shows full and "0", the settings preferences are cleared as on a
			// decline, and the main screen is told through "pn_order_expired".
			progressWheel.setProgress(359);
			progressWheel.setBarColor(getResources().getColor(R.color.mirotix_orange));
			progressWheel.setText("0");
			Intent intent = new Intent(DriverOrderSentActivity.this, DriverMainActivity.class);
			intent.putExtra("pn_order_expired", true);
			SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = mapSettingsPreferences.edit();
			e.clear();
			e.commit();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finishing leads to onPause, which removes the pending tick.
			finish();
		}

		// Redraws once progress, color and text have all been set.
		progressWheel.refreshWheel();
	}

	/**
	 * Elapsed milliseconds times 0.006, so 30 s gives 180 and 60 s gives 360; the expiry branch
	 * sets 359 directly, and nothing here caps the value.
	 */
	private int calculateProgressFromElapsedTime(long elapsedTime) {
		return (int) (elapsedTime * 0.006);
	}

	/**
	 * Highlights the accept button in green and resets the decline button to black, swapping both
	 * labels' left icons.
	 */
	private void availableClickColorsChanges() {
		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_selected, 0, 0, 0);
		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
		availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);
	}

	/**
	 * Mirror of the accept highlight: decline turns orange and accept goes back to black, with
	 * both icons swapped.
	 */
	private void unavailableClickColorsChanges() {
		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_selected, 0, 0, 0);
		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_orange));
		unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_default, 0, 0, 0);
	}

}
