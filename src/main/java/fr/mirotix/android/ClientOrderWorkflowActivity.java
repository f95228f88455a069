/*
 * Shows a client's live order on a map and moves the screen through the order's statuses until it
 * hands off to payment, the after-payment screen or the client main screen. The order comes in as
 * an intent extra. Fresh copies are fetched from the web service along two paths: a local
 * broadcast receiver, and a runnable that reposts itself on customHandler while the activity is
 * resumed. Both paths feed updateDataDisplay, which redraws labels, buttons and map markers for
 * the status. They also call launchPopUp, which wakes the screen and shows a dialog with a sound.
 * Map framing waits for the map's loaded callback and then uses the point list kept in
 * markersToDisplay.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.mirotix.android.domain.Order;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MapUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * location, locationManager, authLogin and authToken are not declared here, so they come from
 * DrawersActionBarActivity; location can be null and is checked before each use.
 */
public class ClientOrderWorkflowActivity extends DrawersActionBarActivity {

	private TextView arrivalAddress, driverCar,
			courseStateNumber, courseStateLabel, infoOrderTime,
			infoDepartureAddress, infoArrivalAddress, infoTakeoffTime;
	private LinearLayout middleLayout;
	private ImageView courseStateImage, chatButton, refreshButton,
			infoCourse;
	private MapView mapView;
	private GoogleMap googleMap;
	private RelativeLayout rightDrawerInfoOrder;
	/**
	 * The order last accepted as current. Both refresh paths compare a fetched order's status
	 * against it and then store the fetched one, so a change that one path has already handled
	 * does not show a second popup on the other path.
	 */
	private Order order;
	private BroadcastReceiver mMessageReceiver;
	/**
	 * Built when the activity is constructed on the main thread, so the periodic runnable posted
	 * to it runs on the UI thread and may change views directly.
	 */
	private Handler customHandler = new Handler();
	private SharedPreferences messagesPreferences;
	/**
	 * Read once from the intent in onCreate and consumed by the first onStart.
	 */
	private boolean launchStartedPopUp;
	private PowerManager powerManager;
	/**
	 * Holds the player of the latest popup sound until the next popup or onDestroy releases it.
	 */
	private MediaPlayer mp;
	/**
	 * Points the camera must frame for the current status; kept in a field so onMapLoaded can
	 * frame them if they were set before the map finished loading.
	 */
	private List<LatLng> markersToDisplay;
	/**
	 * Set only by the map's loaded callback; until then the display code stores points without
	 * moving the camera.
	 */
	private boolean isMapLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_order_workflow);
		
		hideRightMenuButton();

		// to let the activity show over the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// MapView needs its activity lifecycle forwarded: created and resumed here, then paused,
		// resumed and destroyed with the activity.
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		try {
			// Initialising the maps library before any BitmapDescriptorFactory call lets the
			// marker icons be built; a failure here is only printed.
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		googleMap = mapView.getMap();
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Before the first order is drawn, the camera is centred on the device when a fix is
		// already known, with MAP_DEFAULT_RADIUS passed as the zoom level.
		if (location != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()),
					Constants.MAP_DEFAULT_RADIUS));
		}

		courseStateNumber = (TextView) findViewById(R.id.course_state_number);
		courseStateLabel = (TextView) findViewById(R.id.course_state_label);
		courseStateImage = (ImageView) findViewById(R.id.course_state_image);
		arrivalAddress = (TextView) findViewById(R.id.arrival_address);
		driverCar = (TextView) findViewById(R.id.driver_car);
		middleLayout = (LinearLayout) findViewById(R.id.middle_layout);

		chatButton = (ImageView) findViewById(R.id.chat_button);
		messagesPreferences = getSharedPreferences("mirotix_messages_preferences",
				Context.MODE_PRIVATE);
		// The icon switches to the notification drawable when the flag is true; nothing in this
		// class clears the flag or restores the plain icon.
		boolean hasNewMessage = messagesPreferences.getBoolean("new_message",
				false);
		if (hasNewMessage) {
			chatButton.setImageDrawable(getResources().getDrawable(
					R.drawable.mirotix_btn_message_notif));
		}
		infoCourse = (ImageView) findViewById(R.id.info_course);
		rightDrawerInfoOrder = (RelativeLayout) findViewById(R.id.right_drawer_info_order);
		infoOrderTime = (TextView) findViewById(R.id.info_order_time);
		infoDepartureAddress = (TextView) findViewById(R.id.info_departure_address);
		infoArrivalAddress = (TextView) findViewById(R.id.info_arrival_address);
		infoTakeoffTime = (TextView) findViewById(R.id.info_takeoff_time);

		// The order extra must be present with start and driver positions, since updateDataDisplay
		// reads them straight away.
		order = (Order) getIntent().getSerializableExtra("order");
		launchStartedPopUp = getIntent()
				.getBooleanExtra("launch_started_popup", false);
		refreshButton = (ImageView) findViewById(R.id.refresh_button);

		// This first draw runs before the map has loaded, so it only stores markersToDisplay;
		// framing happens later in onMapLoaded.
		updateDataDisplay(order);

		// listens to order notifications
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast carries no data of its own; it only triggers a fetch of the client's
				// current order.
				MirotixWebServices.getInstance().fetchCurrentOrder(authLogin,
						authToken, "client", new Callback<Order>() {

							@Override
							public void success(Order orderUpdated,
									Response response) {
								if (!order.status.equals(orderUpdated.status)) {
									updateOrderData(orderUpdated);
									updateDataDisplay(orderUpdated);
									// order was replaced two lines above, so this passes the new
									// status, and the popup matches what was just drawn.
									launchPopUp(order.status);
								}
							}

							@Override
							public void failure(RetrofitError error) {
								WebServiceErrorHandler.handleFailure(error,
										ClientOrderWorkflowActivity.this,
										getLayoutInflater());
							}
						});
			}
		};

		// LocalBroadcastManager keeps one instance per application, so onDestroy can unregister
		// through the activity context.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(
						mMessageReceiver,
						new IntentFilter(
								"client_order_workflow_notification_broadcast"));
	}

	@Override
	public void onStart() {
		super.onStart();

		// The extra is reset on the activity's own intent as well as the field, so a later read of
		// that intent in onCreate does not show the started popup again.
		if (launchStartedPopUp) {
			launchPopUp("started");
			launchStartedPopUp = false;
			getIntent().putExtra("launch_started_popup", false);
		}

		// The listeners are reassigned on every onStart; each call replaces the previous one, so
		// they do not pile up.
		chatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClientOrderWorkflowActivity.this,
						OrderChatActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}
		});

		infoCourse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawer slides in from 1500 px to the right over 1000 ms, and only when it is
				// hidden; tapping the drawer itself slides it back out.
				if (View.GONE == rightDrawerInfoOrder.getVisibility()) {
					TranslateAnimation anim = new TranslateAnimation(1500f,
							0f, 0f, 0f);
					anim.setDuration(1000);
					rightDrawerInfoOrder.setAnimation(anim);
					rightDrawerInfoOrder.setVisibility(View.VISIBLE);
				}
			}
		});

		rightDrawerInfoOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rightDrawerInfoOrder.getVisibility() == View.VISIBLE) {
					TranslateAnimation anim = new TranslateAnimation(0f,
							1500f, 0f, 0f);
					anim.setDuration(1000);
					rightDrawerInfoOrder.setAnimation(anim);
					rightDrawerInfoOrder.setVisibility(View.GONE);
				}
			}
		});

		refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TOP with NEW_TASK restarts MainActivity with the activities above it
				// cleared, and finish removes this screen as well.
				Intent intent = new Intent(ClientOrderWorkflowActivity.this,
						MainActivity.class);
				// to clear the activity stack
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		// Registered in onStart. Once the map is loaded, it frames whatever points the latest draw
		// stored; a null list is skipped by centerIncidentRouteOnMap.
		googleMap
				.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						isMapLoaded = true;
						centerIncidentRouteOnMap(markersToDisplay);
					}
				});
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		// 10 is the request code the cancel buttons pass to startActivityForResult, so a RESULT_OK
		// from the cancel screen closes this one.
		if (requestCode == 10) {
			if (resultCode == Activity.RESULT_OK) {
				// Finish activity
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// The first periodic fetch runs one full period after resuming, not at once.
		customHandler
				.postDelayed(displayedDataPeriodicUpdate, Constants.TEN_SEC_REFRESH_PERIOD);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// stop fetching order data
		customHandler.removeCallbacks(displayedDataPeriodicUpdate);
	}

	@Override
	protected void onDestroy() {
		// Releasing the last popup player frees its media resources; popups that were shown
		// earlier have already released their players.
		if (mp != null) {
			mp.release();
		}
		// stop listening to messages
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		// stop fetching order data
		customHandler.removeCallbacks(displayedDataPeriodicUpdate);
		// The MapView is destroyed before super.onDestroy, following the lifecycle forwarding set
		// up in onCreate.
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * The order is also written back into the intent, so anything that reads the intent's order
	 * extra later gets the latest copy.
	 */
	private void updateOrderData(Order order) {
		this.order = order;
		getIntent().putExtra("order", order);
	}

	/**
	 * Redraws the whole screen for one order. The first two statuses show the pickup and the
	 * driver, the next two show the destination and the device, and the last three leave for
	 * another activity. A status outside these changes nothing but the info panel.
	 */
	private void updateDataDisplay(final Order order) {
		// fillInfoPopup reads the order field, not this parameter; in the periodic path the field
		// still holds the previous order at this point.
		fillInfoPopup();
		// The start and driver positions are read for every status, including those that only
		// switch activity, so both must be set on any order passed in.
		final LatLng courseDeparture = new LatLng(
				order.start
						.location.position.latitude,
				order.start
						.location.position.longitude);
		final LatLng mirotixPosition = new LatLng(
				order.driver.location.position.latitude,
				order.driver.location.position.longitude);

		// For started and waiting, the state image becomes a cancel button that opens the cancel
		// screen for a result.
		if ("started".equals(order.status)) {
			courseStateNumber.setText("1/2");
			courseStateLabel.setText("EN ATTENTE DU MIROTIX");
			middleLayout.setVisibility(View.GONE);
			driverCar.setText(order.ride);
			courseStateImage.setImageDrawable(getResources().getDrawable(
					R.drawable.button_map_arreter_course));
			courseStateImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent cancelOrderIntent = new Intent(
							ClientOrderWorkflowActivity.this,
							ClientOrderCancelActivity.class);
					cancelOrderIntent.putExtra("order", order);
					startActivityForResult(cancelOrderIntent, 10);
				}
			});

			// Clearing first stops markers from stacking up, since this method runs again on every
			// refresh.
			googleMap.clear();
			googleMap
					.addMarker(new MarkerOptions()
							.position(courseDeparture)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.picto_adresse_client)));

			// display mirotix "pin" with its distance to the starting point
			String mirotixDistanceToDeparture = MapUtils
					.displayDistance(MapUtils.distance(courseDeparture,
							mirotixPosition));
			// The driver pin is a bitmap with the distance text drawn on it, so the client sees
			// the distance without tapping the pin.
			Bitmap distancePin = drawTextToBitmap(getApplicationContext(),
					R.drawable.pin_mirotix_distance_temps,
					mirotixDistanceToDeparture);
			googleMap.addMarker(new MarkerOptions().position(mirotixPosition)
					.icon(BitmapDescriptorFactory.fromBitmap(distancePin)));

			// A new list is stored even when the map is not loaded yet, so the loaded callback can
			// frame these same two points.
			markersToDisplay = new ArrayList<LatLng>();
			markersToDisplay.add(courseDeparture);
			markersToDisplay.add(mirotixPosition);
			if (isMapLoaded) {
				centerIncidentRouteOnMap(markersToDisplay);
			}
		} else if ("waiting".equals(order.status)) {
			// Same layout as started, but the driver gets a fixed pin with no distance text.
			courseStateNumber.setText("2/2");
			courseStateLabel.setText("MIROTIX A PROXIMITÉ");
			middleLayout.setVisibility(View.GONE);
			driverCar.setText(order.ride);
			courseStateImage.setImageDrawable(getResources().getDrawable(
					R.drawable.button_map_arreter_course));
			courseStateImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent cancelOrderIntent = new Intent(
							ClientOrderWorkflowActivity.this,
							ClientOrderCancelActivity.class);
					cancelOrderIntent.putExtra("order", order);
					startActivityForResult(cancelOrderIntent, 10);
				}
			});

			googleMap.clear();
			googleMap
					.addMarker(new MarkerOptions()
							.position(courseDeparture)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.picto_adresse_client)));

			googleMap.addMarker(new MarkerOptions()
					.position(mirotixPosition)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.pin_mirotix_autour_v1)));

			markersToDisplay = new ArrayList<LatLng>();
			markersToDisplay.add(courseDeparture);
			markersToDisplay.add(mirotixPosition);
			if (isMapLoaded) {
				centerIncidentRouteOnMap(markersToDisplay);
			}
		} else {
			// The device's location is null until a provider has a fix; "running" and "arrived"
			// then leave out its pin, and the other statuses do not need it.
			final LatLng currentLocation = location == null ? null : new LatLng(location.getLatitude(),
					location.getLongitude());
			if ("running".equals(order.status)) {
				courseStateNumber.setText("1/2");
				courseStateLabel.setText("COURSE EN COURS");
				middleLayout.setVisibility(View.VISIBLE);
				chatButton.setVisibility(View.GONE);
				courseStateImage.setImageDrawable(getResources().getDrawable(
						R.drawable.indication_map_course_valide));
				courseStateImage.setOnClickListener(null);
				// With no finish, the arrival address text keeps its old value and neither a
				// destination marker nor framing is added.
				if (order.finish != null) {
					arrivalAddress.setText(order.finish.location.address
							.street
							+ ", "
							+ order.finish.location.address.zipCode
							+ " "
							+ order.finish.location.address.city);
				}
				driverCar.setText(order.ride);
				googleMap.clear();

				if (order.finish != null) {
					final LatLng orderArrival = new LatLng(
							order.finish.location.position.latitude,
							order.finish.location.position.longitude);

					googleMap
							.addMarker(new MarkerOptions()
									.position(orderArrival)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.picto_adresse_client)));

					markersToDisplay = new ArrayList<LatLng>();
					// Without a device fix the list holds only the destination, and the camera
					// frames that single point.
					if (currentLocation != null) {
						markersToDisplay.add(currentLocation);
					}
					markersToDisplay.add(orderArrival);
					if (isMapLoaded) {
						centerIncidentRouteOnMap(markersToDisplay);
					}
				}
				// The on-board pin marks the device's own position; the driver's reported position
				// is not used for this status.
				if (currentLocation != null) {
					googleMap.addMarker(new MarkerOptions()
							.position(currentLocation)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.pin_mirotix_a_bord)));
				}
			} else if ("arrived".equals(order.status)) {
				// Same map drawing as running, but the middle layout is hidden again.
				courseStateNumber.setText("2/2");
				courseStateLabel.setText("COURSE TERMINÉE");
				middleLayout.setVisibility(View.GONE);
				chatButton.setVisibility(View.GONE);
				driverCar.setText(order.ride);
				courseStateImage.setImageDrawable(getResources().getDrawable(
						R.drawable.indication_map_course_valide));
				courseStateImage.setOnClickListener(null);
				googleMap.clear();
				if (order.finish != null) {
					final LatLng orderArrival = new LatLng(
							order.finish.location.position.latitude,
							order.finish.location.position.longitude);

					googleMap
							.addMarker(new MarkerOptions()
									.position(orderArrival)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.picto_adresse_client)));

					markersToDisplay = new ArrayList<LatLng>();
					if (currentLocation != null) {
						markersToDisplay.add(currentLocation);
					}
					markersToDisplay.add(orderArrival);
					if (isMapLoaded) {
						centerIncidentRouteOnMap(markersToDisplay);
					}
				}
				if (currentLocation != null) {
					googleMap.addMarker(new MarkerOptions()
							.position(currentLocation)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.pin_mirotix_a_bord)));
				}
			} else if ("owed".equals(order.status)) {
				// For owed, terminated and refused, this screen hands over to the next screen and
				// finishes. The owed and terminated screens get the order and a flag to show their
				// own popup.
				Intent intent = new Intent(this,
						ChoosePaymentModeActivity.class);
				intent.putExtra("order", order);
				intent.putExtra("launch_popup", true);
				startActivity(intent);
				finish();
			} else if ("terminated".equals(order.status)) {
				Intent intent = new Intent(this,
						OrderClientAfterPaymentActivity.class);
				intent.putExtra("order", order);
				intent.putExtra("launch_popup", true);
				startActivity(intent);
				finish();
			} else if ("refused".equals(order.status)) {
				// Refused goes back to the client main screen with its stack cleared and a flag to
				// show the refused popup there.
				Intent intent = new Intent(this,
						ClientMainActivity.class);
				intent.putExtra("show_refused_popup", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Runs on customHandler while resumed. Each run updates the message icon, fetches the current
	 * order and reposts itself.
	 */
	private Runnable displayedDataPeriodicUpdate = new Runnable() {
		public void run() {
			boolean hasNewMessage = messagesPreferences.getBoolean(
					"new_message", false);
			if (hasNewMessage) {
				chatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.mirotix_btn_message_notif));
			}
			MirotixWebServices.getInstance().fetchCurrentOrder(authLogin,
					authToken, "client", new Callback<Order>() {

						@Override
						public void success(Order orderUpdated,
								Response response) {
							// Unlike the broadcast path, this path redraws on every fetch, so
							// driver and device pins move even when the status is the same.
							updateDataDisplay(orderUpdated);
							// order still holds the previous copy here, so the popup fires once
							// per status change and the field is updated after the redraw.
							if (!order.status.equals(orderUpdated.status)) {
								updateOrderData(orderUpdated);
								launchPopUp(orderUpdated.status);
							}
						}

						@Override
						public void failure(RetrofitError error) {
							WebServiceErrorHandler.handleFailure(error,
									ClientOrderWorkflowActivity.this,
									getLayoutInflater());
						}
					});
			// The next run is scheduled as soon as the fetch is queued, not when it finishes, so a
			// slow response can overlap the next request.
			customHandler.postDelayed(this, Constants.TEN_SEC_REFRESH_PERIOD);
		}
	};

	/**
	 * Fills the sliding info panel from the order field: creation time, both addresses and the
	 * pickup time when set.
	 */
	private void fillInfoPopup() {
		DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
		// createdAt must be an ISO-8601 string; the hour and minute ints are joined unpadded, so
		// 09:05 is shown as 9:5.
		DateTime createdDate = parser.parseDateTime(order.createdAt);
		infoOrderTime.setText(createdDate.getHourOfDay() + ":"
				+ createdDate.getMinuteOfHour());
		infoDepartureAddress
				.setText(order.start.location.address.street
						+ " "
						+ order.start.location.address.zipCode
						+ " " + order.start.location.address.city);
		if (order.finish != null) {
			infoArrivalAddress.setText(order.finish.location.address.street
					+ " " + order.finish.location.address.zipCode + " "
					+ order.finish.location.address.city);
		}
		// runningAt is null until the ride starts, and the takeoff time keeps its previous text
		// until then.
		if (order.runningAt != null) {
			DateTime runningAt = parser.parseDateTime(order.runningAt);
			infoTakeoffTime.setText(runningAt.getHourOfDay() + ":"
					+ runningAt.getMinuteOfHour());
		}
	}

	/**
	 * Shows a status dialog for started, waiting, running and arrived only; any other status shows
	 * nothing.
	 */
	private void launchPopUp(String status) {
		// show popup only if we have one of these state
		if ("started".equals(status) || "waiting".equals(status)
				|| "running".equals(status) || "arrived".equals(status)) {
			final Dialog dialog = new Dialog(this);
			// The title feature has to be requested before setContentView, or the dialog window
			// rejects it.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_dialog_popup);
			ImageView popupImage = (ImageView) dialog
					.findViewById(R.id.popup_image);
			TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);
			// The player of an earlier popup is released before the next one takes its place.
			if (mp != null) {
				mp.release();
			}

			if ("started".equals(status)) {
				// Each branch briefly turns the screen on, since the window flags set in onCreate
				// let the activity show over the lock screen. The timed acquire lets the lock go
				// after 3000 ms with no explicit release.
				WakeLock wl = powerManager.newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"My Tag");
				wl.acquire(3000);
				popupImage.setImageDrawable(getResources().getDrawable(
						R.drawable.pn_driver_running));
				popupText
						.setText("Votre commande a été acceptée !\n Un Mirotix Driver se rend actuellement à l’adresse de rendez-vous que vous avez indiquée. Suivez son déplacement sur la carte, nous vous alerterons dès qu’il sera arrivé.");
				// The new player replaces mp, so the next popup or onDestroy releases it.
				mp = MediaPlayer.create(ClientOrderWorkflowActivity.this,
						R.raw.pn_driver_started);
				mp.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			} else if ("waiting".equals(status)) {
				WakeLock wl = powerManager.newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"My Tag");
				wl.acquire(3000);
				popupImage.setImageDrawable(getResources().getDrawable(
						R.drawable.pn_driver_arrived));
				popupText.setText("Votre chauffeur est arrivé !\n"
						+ " Rejoignez-le dès à présent.");
				mp = MediaPlayer.create(ClientOrderWorkflowActivity.this,
						R.raw.pn_driver_waiting);
				mp.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			} else if ("running".equals(status)) {
				WakeLock wl = powerManager.newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"My Tag");
				wl.acquire(3000);
				popupImage.setImageDrawable(getResources().getDrawable(
						R.drawable.pn_driver_running));
				popupText.setText("Bienvenue à bord !\n"
						+ "La course Mirotix débute.");
				mp = MediaPlayer.create(ClientOrderWorkflowActivity.this,
						R.raw.pn_driver_running);
				mp.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			} else if ("arrived".equals(status)) {
				WakeLock wl = powerManager.newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						"My Tag");
				wl.acquire(3000);
				popupImage.setImageDrawable(getResources().getDrawable(
						R.drawable.pn_driver_arrived));
				popupText.setText("Vous êtes arrivé !\n"
						+ "Votre chauffeur renseigne le prix de la course.");
				mp = MediaPlayer.create(ClientOrderWorkflowActivity.this,
						R.raw.pn_driver_arrived);
				mp.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			}

			// The dialog is local, so only this OK button dismisses it; a new status change opens
			// another dialog on top.
			TextView dialogButton = (TextView) dialog
					.findViewById(R.id.dialogButtonOK);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Decodes the drawable, makes a mutable copy and draws gText on it in white. The text size is
	 * 14 density-independent pixels, so at density 2 it is 28 px.
	 */
	public Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

		// A decoded bitmap can report a null config, and copy needs one, so ARGB_8888 is used in
		// that case.
		android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		}
		// resource bitmaps are imutable,
		// so we need to convert it to mutable one
		bitmap = bitmap.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bitmap);
		// new antialised Paint
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// text color - white
		paint.setColor(Color.WHITE);
		// text size in pixels
		paint.setTextSize((int) (14 * scale));

		// draw text to the Canvas center
		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		// The text box is centred on the bitmap. For a 200x100 pin and a 80x20 text box, x =
		// (200-80)/2 = 60 and y = (100+20)/2 = 60.
		int x = (bitmap.getWidth() - bounds.width()) / 2;
		int y = (bitmap.getHeight() + bounds.height()) / 2;

		// The centred origin is shifted by +30 in x and -10 in y, so the example above draws the
		// text at (90, 50).
		canvas.drawText(gText, x + 30, y - 10, paint);

		return bitmap;
	}
	
	/**
	 * Animates the camera to the smallest lat/lng box holding every point. A null list does
	 * nothing; the lists passed in here always hold at least one point.
	 */
	public void centerIncidentRouteOnMap(List<LatLng> copiedPoints) {
		if (copiedPoints != null) {
			// The integer extremes serve only as starting values that the first point replaces,
			// since every real latitude and longitude lies between them.
			double maxLatitude = Integer.MIN_VALUE;
			double minLatitude = Integer.MAX_VALUE;
			double maxLongitude = Integer.MIN_VALUE;
			double minLongitude = Integer.MAX_VALUE;

			// Calculating extended latitude and longitude values
			for (LatLng currentPoint : copiedPoints) {
				maxLatitude = Math.max(currentPoint.latitude, maxLatitude);
				minLatitude = Math.min(currentPoint.latitude, minLatitude);
				maxLongitude = Math.max(currentPoint.longitude, maxLongitude);
				minLongitude = Math.min(currentPoint.longitude, minLongitude);
			}

			// Only the two corners are included. For (48.85, 2.35) and (48.80, 2.30), the box runs
			// from (48.80, 2.30) to (48.85, 2.35).
			LatLngBounds bounds = new LatLngBounds.Builder()
					.include(new LatLng(maxLatitude, maxLongitude))
					.include(new LatLng(minLatitude, minLongitude)).build();

			// padding to 20% of the smallest map side (so we can use the same
			// value in landscape and portrait)
			int paddingInPixels = (int) (Math.min(mapView.getWidth(),
					mapView.getHeight()) * 0.20);

			// The bounds form of the camera update needs a laid-out map, which is why callers wait
			// for isMapLoaded or the loaded callback.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					paddingInPixels));
		}
	}

}
