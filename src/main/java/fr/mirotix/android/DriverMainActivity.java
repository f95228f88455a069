/*
 * Runs the driver's home screen: it loads the driver's profile and car, shows either a map or a
 * driving-mode panel, and lets the driver switch availability, change car, tune map layers and log
 * out. Three Runnables on one Handler poll the server: the position upload runs only while the
 * driver is available, the map surroundings only between onResume and onPause, and the
 * current-order check from onStart until onDestroy. The order check and the local-broadcast
 * receiver share alreadyLaunchedOrder, so one order key opens the order popup at most once. Views
 * and the map are bound in onCreate, before onStart wires the click listeners that use them. An
 * active order found by the poll moves the driver to the screen for that order's status and
 * finishes this one.
 */
package fr.mirotix.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import fr.mirotix.android.domain.Car;
import fr.mirotix.android.domain.Cars;
import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.News;
import fr.mirotix.android.domain.NewsList;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Position;
import fr.mirotix.android.domain.Surroundings;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.CarsAdapter;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.MapUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverMainActivity extends DrawersActionBarActivity {
	/**
	 * Carries all three polling chains, so each can be stopped with removeCallbacks on this same
	 * Handler.
	 */
	private Handler customHandler = new Handler();
	
	private RelativeLayout viewToggleButton;
	private TextView viewToggleLabel;
	private ImageView viewToggleImage;
	
	private RelativeLayout availableButton;
	private TextView availableLabel;
	private RelativeLayout unavailableButton;
	private TextView unavailableLabel;
	
	private TextView driverName;
	private TextView carBrand;
	private TextView distanceMade;
	private TextView availableSinceLabel;
	private TextView availableSince;
	private ImageView logoutButton;
	private ImageView mapSettings;
	/**
	 * Stays null until fetchDriver or linkCar returns a car, and is then passed to
	 * ChooseCarActivity.
	 */
	private Car currentCar;

	private MapView mapView;
	private GoogleMap googleMap;
	private Location currentDriverLocation;

	/**
	 * Key of the last order whose popup was opened. It starts empty, so the first non-null key
	 * always differs from it. The broadcast receiver and fetchOrder both read and update it.
	 */
	private String alreadyLaunchedOrder = "";

	/**
	 * Set only by the "canceled" popup and released in onDestroy.
	 */
	private MediaPlayer mp;

	private PowerManager powerManager;
	
	private SharedPreferences mapSettingsPreferences;
	
	/**
	 * These four flags start from the map-settings preferences read in onCreate. The settings
	 * dialog switches update them and the preferences together.
	 */
	private boolean showMap;
	private boolean showFavorites;
	private boolean showPOI;
	private boolean showTraffic;
	private boolean showNews;
	
	/**
	 * Distance from the camera center to the far-left corner of the visible region. It is
	 * recomputed on each camera change and reused by the periodic and settings-triggered
	 * refreshes, and stays 0 until the first camera change.
	 */
	private double mapRadius;
	
	private RelativeLayout drivingModeLayout;
	
	private CarsAdapter carsAdapter;
	
	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private BroadcastReceiver mMessageReceiver;

	// check position every 20 sec
	private Runnable driverPositionPeriodicUpdate = new Runnable() {
		// Uploads the position, then posts itself again 20 s later. signalDriverAvailable starts
		// the chain; signalDriverUnavailable and onDestroy stop it.
		public void run() {
			updateDriverPosition();
			// events polling, set interval in ms
			customHandler.postDelayed(this, Constants.TWENTY_SEC_REFRESH_PERIOD);
		}
	};

	// fetch surroundings every 20 sec
	private Runnable surroundingsPeriodicUpdate = new Runnable() {
		public void run() {
			// Reuses the current camera target with the last computed radius, so markers refresh
			// even when the driver does not move the map.
			LatLng cameraCenterLocation = googleMap.getCameraPosition().target;
			calculateSurroundings(cameraCenterLocation.latitude, cameraCenterLocation.longitude, mapRadius);
			// events polling, set interval in ms
			customHandler.postDelayed(this, Constants.TWENTY_SEC_REFRESH_PERIOD);
		}
	};
	
	// fetch current order every 10 sec
	private Runnable fetchOrderPeriodicUpdate = new Runnable() {
		public void run() {
			// Started from onStart and stopped only in onDestroy, so the order is still polled
			// while the activity is in the background.
			fetchOrder();
			// events polling, set interval in ms
			customHandler.postDelayed(this, Constants.TEN_SEC_REFRESH_PERIOD);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout is picked once from the orientation at creation. viewToggleLabel and
		// viewToggleImage are null-checked later, so a layout may omit them; the other views are
		// used without a check.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    setContentView(R.layout.activity_driver_main_landscape);
		} else {
			setContentView(R.layout.activity_driver_main);
		}
		
		// Lets this screen show over the lock screen and dismiss the keyguard, so order popups
		// reach a locked phone.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


		// Used to build the wake locks that light the screen when an order popup opens.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// Restore map preferences
		mapSettingsPreferences = this.getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
		
		// Read boolean preferences, 1st param is the name of the preference shared to identify it
		// 2nd is the default value in case the preference doesnt exists
		showMap = mapSettingsPreferences.getBoolean("show_map", true);
		// A missing key defaults to true. The fallback branch in fetchOrder clears this preference
		// file, which brings every flag back to its default.
		showFavorites = mapSettingsPreferences.getBoolean("show_favorites", true);
		showPOI = mapSettingsPreferences.getBoolean("show_poi", true);
		showTraffic = mapSettingsPreferences.getBoolean("show_traffic", true);
		
		// Display news if true
		showNews = getIntent().getBooleanExtra("show_news", false);
		
		mapView = (MapView) findViewById(R.id.mapView);
		mapSettings = (ImageView) findViewById(R.id.map_setting);
		
		drivingModeLayout = (RelativeLayout) findViewById(R.id.driving_mode_layout);

		viewToggleButton = (RelativeLayout) findViewById(R.id.view_toggle_button);
		viewToggleLabel = (TextView) findViewById(R.id.view_toggle_label);
		viewToggleImage = (ImageView) findViewById(R.id.view_toggle_image);

		availableButton = (RelativeLayout) findViewById(R.id.available_button);
		availableLabel = (TextView) findViewById(R.id.available_label);

		// Both buttons start black. The fetchDriver callback then colors whichever state the
		// server reports.
		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

		unavailableButton = (RelativeLayout) findViewById(R.id.unavailable_button);
		unavailableLabel = (TextView) findViewById(R.id.unavailable_label);

		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));

		driverName = (TextView) findViewById(R.id.driver_name);
		carBrand = (TextView) findViewById(R.id.car_brand);
		distanceMade = (TextView) findViewById(R.id.distance_made);
		availableSinceLabel = (TextView) findViewById(R.id.available_since_label);
		availableSince = (TextView) findViewById(R.id.available_since);
		logoutButton = (ImageView) findViewById(R.id.logout_button);

		// MapView needs the activity lifecycle forwarded to it. onResume and onDestroy forward
		// their calls later.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();

		try {
			// Prepares the Maps classes such as BitmapDescriptorFactory. A failure is only
			// printed, and setup goes on.
			MapsInitializer.initialize(this.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The loader stays up until fetchDriver answers either way.
		loader.show();
		MirotixWebServices.getInstance().fetchDriver(authLogin, authToken, new Callback<Driver>() {
			@Override
			public void success(Driver driver, Response response) {
				loader.dismiss();

				driverName.setText(driver.firstName + ' ' + driver.lastName);

				// The branch colors the buttons and also starts or stops the position-upload
				// chain.
				if (driver.available) {
					signalDriverAvailable();
				} else {
					signalDriverUnavailable();
				}

				// The parser takes any ISO 8601 timestamp. The style "-S" prints no date and a
				// short French time, for example 14:05.
				DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
				DateTime createdDate = parser.parseDateTime(driver.availabilityChangedAt);
				String availabilityChangedAt = DateTimeFormat.forStyle("-S").withLocale(Locale.FRANCE).print(createdDate);

				availableSince.setText(availabilityChangedAt);

				// The cast truncates the distance, so 12.9 is shown as "12 km".
				distanceMade.setText(String.valueOf((int) driver.statistics.distance) + " km");
								
				// A car with no title sends the driver to the car-choice popup, and currentCar
				// stays null.
				if (driver.car.title != null) {
					carBrand.setText(driver.car.title);
					currentCar = driver.car;
				} else {
					displayChooseCarPopup();
				}

			}

			@Override
			public void failure(RetrofitError error) {
				loader.dismiss();
				WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
			}
		});

		googleMap = mapView.getMap();

		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.setTrafficEnabled(showTraffic);
		
		// location is the field inherited from DrawersActionBarActivity. Without a fix the camera
		// keeps its default position. The constant is passed as the zoom level.
		location = getLocation();

		// Move the map so that it is centered on the user
		if (location != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_DEFAULT_RADIUS));
		}
		
		// Every pan or zoom recomputes the radius and refetches the surroundings. Because
		// calculateSurroundings clears the map, each camera move redraws all markers.
		googleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				Projection projection = googleMap.getProjection();
				VisibleRegion vr = projection.getVisibleRegion();
				LatLng cameraCenterLocation = cameraPosition.target;
				LatLng edge = vr.farLeft;
				
				mapRadius = MapUtils.distance(cameraCenterLocation, edge);
				calculateSurroundings(cameraCenterLocation.latitude, cameraCenterLocation.longitude, mapRadius);				
			}
		});
		
		// The receiver does not use the broadcast's content. It asks the server for the current
		// order with the fixed profile "driver", and opens the sent-order screen for any new key,
		// whatever the order's status.
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {					

				MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "driver", new Callback<Order>() {
					@Override
					public void success(final Order order, Response response) {
						// Avoid to display pop up already launched. With no current order the server
						// answers null or an empty order, and nothing opens.
						if (order != null && order.key != null && !alreadyLaunchedOrder.equals(order.key)) {
							// The 3000 ms timeout releases the lock on its own after the screen
							// has been turned on.
							PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "My Tag");
						    wl.acquire(3000);
						    
						    Intent intent = new Intent(DriverMainActivity.this, DriverOrderSentActivity.class);
						    intent.putExtra("order", order);
						    intent.putExtra("launch_popup", true);
						    startActivity(intent);
						    
							// Recorded after the popup is launched, so later broadcasts or polls
							// for the same key open nothing.
							alreadyLaunchedOrder = order.key;
						}
					}

					@Override
					public void failure(RetrofitError error) {
						WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
					}
				});
			}
		};

		// Registered through the application context and unregistered in onDestroy.
		// LocalBroadcastManager returns one shared instance, so the unregister matches.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("driver_order_workflow_notification_broadcast"));
	}
	
	/**
	 * Fetches the driver's cars and shows them in a dialog. Tapping a row links that car on the
	 * server and shows its title. The OK button instead closes the dialog and opens
	 * ChooseCarActivity. If the fetch fails, only the error handler runs and no dialog appears.
	 */
	private void displayChooseCarPopup() {
		MirotixWebServices.getInstance().fetchCars(authLogin, authToken, new Callback<Cars>() {
			@Override
			public void success(Cars cars, Response response) {
				carsAdapter = new CarsAdapter(DriverMainActivity.this, getLayoutInflater());
				final Dialog dialog = new Dialog(DriverMainActivity.this);
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.choose_car_popup);

				ListView carPopupListView = (ListView) dialog.findViewById(R.id.choose_car_listview);

				carPopupListView.setAdapter(carsAdapter);

				// The adapter is attached first and then filled, so the list shows the fetched
				// cars.
				carsAdapter.updateData(cars);

				// set the custom dialog components - text, image and button
				TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
				
				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(DriverMainActivity.this, ChooseCarActivity.class);
						startActivity(intent);
					}
				});
				
				carPopupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
						// On failure the dialog stays open, so the driver can pick another car.
						loader.show();
						
						Car car = (Car) carsAdapter.getItem(position);
						MirotixWebServices.getInstance().linkCar(authLogin, authToken, car, new Callback<Driver>() {
							@Override
							public void success(Driver driver, Response response) {
								loader.dismiss();
								dialog.dismiss();
								carBrand.setText(driver.car.title);
								currentCar = driver.car;
							}

							@Override
							public void failure(RetrofitError error) {
								loader.dismiss();
								WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
							}
						});
					}
				});

				dialog.show();	
			}

			@Override
			public void failure(RetrofitError error) {
				WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
			}
		});
    }

	@Override
	public void onStart() {
		// onStart runs on every return to the screen, so each listener below is set again,
		// replacing the earlier one.
		super.onStart();

		// Each push-notification flag shows its popup once. Writing false back into the intent
		// stops the popup from showing again on the next onStart. If several flags are true, their
		// dialogs stack.
		if (getIntent().getBooleanExtra("pn_order_expired", false)) {
			launchPopUp("expired");
			getIntent().putExtra("pn_order_expired", false);
		}

		if (getIntent().getBooleanExtra("pn_order_missed", false)) {
			launchPopUp("missed");
			getIntent().putExtra("pn_order_missed", false);
		}

		if (getIntent().getBooleanExtra("pn_order_canceled", false)) {
			launchPopUp("canceled");
			getIntent().putExtra("pn_order_canceled", false);
		}

		// Uses the flag read in onCreate to choose between the map and the driving-mode panel.
		if (showMap) {
			showMap();
		} else {
			showDrivingMode();
		}

		availableButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loader.show();
				// The button colors change only after the server accepts the change.
				MirotixWebServices.getInstance().makeAvailable(authLogin, authToken, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						signalDriverAvailable();
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
					}
				});
			}
		});

		unavailableButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loader.show();
				MirotixWebServices.getInstance().makeUnavailable(authLogin, authToken, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						signalDriverUnavailable();
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
					}
				});

			}
		});

		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The local session is cleared on success and on failure alike, so logout always
				// completes on the device.
				MirotixWebServices.getInstance().logoutSession(authLogin, authToken, profile, new Callback<ErrorResponse>() {
					
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						logoutUser();
					}
					
					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, DriverMainActivity.this, getLayoutInflater());
						logoutUser();
					}
				});
				
			}
		});
		
		viewToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visibility of mapView decides which view comes next. The choice is saved
				// under "show_map".
				if (View.GONE == mapView.getVisibility()) {
					showMap();
					SharedPreferences.Editor settingsEditor = mapSettingsPreferences.edit();
					settingsEditor.putBoolean("show_map", true);
					settingsEditor.apply();
				} else {
					showDrivingMode();
					SharedPreferences.Editor settingsEditor = mapSettingsPreferences.edit();
					settingsEditor.putBoolean("show_map", false);
					settingsEditor.apply();
				}
			}
		});

		carBrand.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DriverMainActivity.this, ChooseCarActivity.class);
				// currentCar may still be null if the driver taps before fetchDriver answers.
				intent.putExtra("currentCar", currentCar);
				startActivity(intent);
			}
		});
		
		// News is fetched only once per launch that asked for it. Each promoted item opens its own
		// dialog, so several may stack. A failed fetch is ignored.
		if (showNews) {
			// Promote new ads
			MirotixWebServices.getInstance().fetchNews("driver", new Callback<NewsList>() {
				@Override
				public void success(NewsList newsList, Response response) {
					for (final News news : newsList.news) {
						// Display only promoted news
						if (news.promoted) {
							final Dialog dialog = new Dialog(DriverMainActivity.this);
							
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.news_dialog_popup);
		 
							TextView popupTitle = (TextView) dialog.findViewById(R.id.title);
							TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);

							TextView popupButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
							TextView popupButtonMore = (TextView) dialog.findViewById(R.id.dialogButtonMore);
							
							popupTitle.setText(news.category);
							popupText.setText(news.title);
		 
							// if button is clicked, close the custom dialog
							popupButtonOK.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							// if button is clicked, close the custom dialog and open the news detail
							popupButtonMore.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent intent = new Intent(DriverMainActivity.this, NewsDetailActivity.class);
									intent.putExtra("news", news);
									startActivity(intent);
								}
							});
				 
							dialog.show();
						}
					}					
				}

				@Override
				public void failure(RetrofitError error) {
				}
			});
			
			// Cleared in both the field and the intent, so later onStart calls do not fetch news
			// again.
			showNews = false;
			getIntent().putExtra("show_news", false);
		}
		
		// Each switch saves its preference and updates its flag at once. Traffic is applied to the
		// map right away, while the favorites and POI filters take effect when OK refetches the
		// surroundings.
		mapSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(DriverMainActivity.this);
				
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.setting_dialog_popup);
				
				ToggleButton favoriteSwitch = (ToggleButton) dialog.findViewById(R.id.favorite_switch);
				ToggleButton poiSwitch = (ToggleButton) dialog.findViewById(R.id.poi_switch);
				ToggleButton trafficSwitch = (ToggleButton) dialog.findViewById(R.id.traffic_switch);
				
				// Set the check status of the saved states from shared preference
				favoriteSwitch.setChecked(showFavorites);
				poiSwitch.setChecked(showPOI);
				trafficSwitch.setChecked(showTraffic);
				
				// set the custom dialog components - text, image and button
				TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);

				// On toggle
				favoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			        	SharedPreferences.Editor settingsEditor = mapSettingsPreferences.edit();
						settingsEditor.putBoolean("show_favorites", isChecked);
						settingsEditor.apply();

						showFavorites = isChecked;
			        }
			    });
				
				poiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			        	SharedPreferences.Editor settingsEditor = mapSettingsPreferences.edit();
						settingsEditor.putBoolean("show_poi", isChecked);
						settingsEditor.apply();
						
						showPOI = isChecked;
			        }
			    });
				
				trafficSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			        	SharedPreferences.Editor settingsEditor = mapSettingsPreferences.edit();
						settingsEditor.putBoolean("show_traffic", isChecked);
						settingsEditor.apply();
						
						googleMap.setTrafficEnabled(isChecked);
						
						showTraffic = isChecked;
			        }
			    });
				
				// if button is clicked, close the custom dialog
				dialogButtonOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						LatLng cameraCenterLocation = googleMap.getCameraPosition().target;
						calculateSurroundings(cameraCenterLocation.latitude, cameraCenterLocation.longitude, mapRadius);
					}
				});

				dialog.show();
				
				
			}
		});

		// The first order poll runs 10 s after start. A chain posted by an earlier start is removed
		// first, so there is only one; otherwise it is removed in onDestroy.
		customHandler.removeCallbacks(fetchOrderPeriodicUpdate);
		customHandler.postDelayed(fetchOrderPeriodicUpdate, Constants.TEN_SEC_REFRESH_PERIOD);
	}

	/**
	 * Hides the map and its settings button and shows the driving panel. The toggle then reads
	 * "CARTE", offering to switch back to the map. Surroundings polling keeps running while the
	 * map is hidden.
	 */
	private void showDrivingMode() {
		mapView.setVisibility(View.GONE);
		mapSettings.setVisibility(View.GONE);

		if (null != viewToggleLabel) {
			viewToggleLabel.setText("CARTE");
			viewToggleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_map, 0, 0, 0);
		}

		if (null != viewToggleImage) {
			viewToggleImage.setImageResource(R.drawable.btn_map);
		}
		
		drivingModeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The reverse of showDrivingMode. The toggle then reads "CONDUITE", offering driving mode.
	 */
	private void showMap() {
		drivingModeLayout.setVisibility(View.GONE);
		
		if (null != viewToggleLabel) {
			viewToggleLabel.setText("CONDUITE");
			viewToggleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_mode_conduite, 0, 0, 0);
		}

		if (null != viewToggleImage) {
			viewToggleImage.setImageResource(R.drawable.btn_accueil);
		}

		mapView.setVisibility(View.VISIBLE);
		mapSettings.setVisibility(View.VISIBLE);
	}

	private void signalDriverAvailable() {
		availableSinceLabel.setText("DISPONIBLE DEPUIS : ");

		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_selected, 0, 0, 0);

		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_green));
		availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_default, 0, 0, 0);

		// The first position upload happens 20 s after the driver becomes available.
		customHandler.postDelayed(driverPositionPeriodicUpdate, Constants.TWENTY_SEC_REFRESH_PERIOD);
	}

	private void signalDriverUnavailable() {
		availableSinceLabel.setText("INDISPONIBLE DEPUIS : ");

		availableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_black));
		availableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_yes_selected, 0, 0, 0);

		unavailableButton.setBackgroundColor(getResources().getColor(R.color.mirotix_orange));
		unavailableLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.picto_no_default, 0, 0, 0);

		// Stops the position uploads. A run already executing still completes its request.
		customHandler.removeCallbacks(driverPositionPeriodicUpdate);
	}
	
	private void logoutUser() {
	    // Clears the preferences held in mSharedPreferences. The map settings in
	    // "mirotix_settings_preferences" are kept.
	    SharedPreferences.Editor e = mSharedPreferences.edit();
	    e.clear();
	    e.apply();
	    
	    // finish() removes this screen, so Back from the profile chooser does not return here.
	    Intent chooseProfileIntent = new Intent(this, ChooseProfileActivity.class);
	    startActivity(chooseProfileIntent);
	    finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// The first refresh comes 20 s after resuming. onPause removes the chain, so it runs only
		// while the screen is in the foreground.
		customHandler.postDelayed(surroundingsPeriodicUpdate, Constants.TWENTY_SEC_REFRESH_PERIOD);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		customHandler.removeCallbacks(surroundingsPeriodicUpdate);
	}


	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		customHandler.removeCallbacks(driverPositionPeriodicUpdate);
		customHandler.removeCallbacks(fetchOrderPeriodicUpdate);
		customHandler.removeCallbacks(surroundingsPeriodicUpdate);
		
		if (mp != null) {
			mp.release();
		}

		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * All three statuses use the same image. An unrecognized status leaves the text the layout
	 * provides.
	 */
	private void launchPopUp(String status) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_popup);

		ImageView popupImage = (ImageView) dialog.findViewById(R.id.popup_image);
		TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);

		popupImage.setImageDrawable(getResources().getDrawable(R.drawable.pn_canceled_order));

		if ("expired".equals(status)) {
			popupText.setText("Ooops !\nLa demande de course est expirée, vous n’avez pas répondu à temps.");
		}

		if ("missed".equals(status)) {
			popupText.setText("Ooops !\nLa demande de course n'est plus disponible.");
		}

		if ("canceled".equals(status)) {
			popupText.setText("Ooops !\nLe client vient d’annuler la commande.");
			// The player is kept in mp so onDestroy can release it.
			mp = MediaPlayer.create(this, R.raw.pn_canceled_order);

			mp.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});

		}

		// set the custom dialog components - text, image and button
		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Runs every 10 s. Only the six active statuses trigger any action. A "sent" order opens the
	 * sent-order popup once per key. Every other active status opens the screen for that status.
	 * Any active order finishes this activity, even a "sent" one whose popup was already opened.
	 * Any request failure sends the driver to MainActivity and finishes this screen.
	 */
	private void fetchOrder() {
		MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, profile, new Callback<Order>() {
			@Override
			public void success(Order order, Response response) {
				// A null status is not active, because orderIsActive compares string literals
				// against it.
				if (order != null && orderIsActive(order.status)) {
					if ("sent".equals(order.status)) {
						// Avoid to display pop up already launched
						if (!alreadyLaunchedOrder.equals(order.key)) {
							// Held without a timeout only while the popup activity is started,
							// then released right after.
							PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "My Tag");
						    wl.acquire();
						    
						    Intent intent = new Intent(DriverMainActivity.this, DriverOrderSentActivity.class);
						    intent.putExtra("order", order);
						    intent.putExtra("launch_popup", true);
						    startActivity(intent);					    
							alreadyLaunchedOrder = order.key;
							
							wl.release();
						}
					} else {
						
						Intent driverIntent;
						
						if ("started".equals(order.status)) {
							driverIntent = new Intent(DriverMainActivity.this, DriverOrderStartedActivity.class);
						} else if ("waiting".equals(order.status)) {
							driverIntent = new Intent(DriverMainActivity.this, DriverOrderWaitingActivity.class);
						} else if ("running".equals(order.status)) {
							driverIntent = new Intent(DriverMainActivity.this, DriverOrderRunningActivity.class);
						} else if ("arrived".equals(order.status)) {
							driverIntent = new Intent(DriverMainActivity.this, DriverOrderArrivedActivity.class);
						} else if ("owed".equals(order.status)) {
							driverIntent = new Intent(DriverMainActivity.this, DriverPleaseWaitPaymentActivity.class);
						} else {
							driverIntent = new Intent(DriverMainActivity.this, DriverMainActivity.class);
							
							driverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", Context.MODE_PRIVATE);
							SharedPreferences.Editor e = mapSettingsPreferences.edit();
							e.clear();
						    e.commit();
						}
						
						driverIntent.putExtra("order", order);
						startActivity(driverIntent);
					}

					finish();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// CLEAR_TOP with NEW_TASK removes the activities above an existing MainActivity in
				// its task.
				Intent chooseProfileIntent = new Intent(DriverMainActivity.this, MainActivity.class);
				chooseProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(chooseProfileIntent);
				finish();
			}
		});
	}
		
	/**
	 * Clears the map first, so old markers disappear before the response arrives and stay gone if
	 * the request fails. Each marker that passes showMarker is added at its position. One with no
	 * icon URL gets the pin drawable; one with a URL receives its downloaded bitmap later.
	 */
	private void calculateSurroundings(double latitude, double longitude, double radius) {
		googleMap.clear();
		
		MirotixWebServices.getInstance().getSurroundings(authLogin, authToken, String.valueOf(latitude), String.valueOf(longitude), String.valueOf(radius), new Callback<Surroundings>() {
			@Override
			public void success(Surroundings surroundings, Response response) {
				for (Marker marker : surroundings.markers) {
					if (showMarker(marker)) {
						Position position = marker.location.position;
						BitmapDescriptor icon = null;
						if (marker.icon == null) {
							icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_mirotix);
						}
						
						final com.google.android.gms.maps.model.Marker mapMarker = googleMap.addMarker(new MarkerOptions()
					    .position(new LatLng(position.latitude,position.longitude))
					    .icon(icon));
						if (marker.icon != null) {
							// The icon is downloaded off the main thread and set on the marker when it
							// arrives. If the load fails, the marker keeps no icon.
							Ion.with(getApplicationContext()).load(marker.icon).asBitmap().setCallback(new FutureCallback<Bitmap>() {
								@Override
								public void onCompleted(Exception e, Bitmap iconImage) {
									if (iconImage != null) {
										mapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconImage));
									}
								}
							});
						}
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e("DriverMainActivity", "Error Surrounding Driver");
			}
		});
		
	}
	
	/**
	 * Skips the upload when no location fix is available. The position is sent as a Marker of type
	 * "position", and the outcome is only logged.
	 */
	private void updateDriverPosition() {
		currentDriverLocation = getLocation();

		if (currentDriverLocation != null) {
			Marker driverLocationMarker = new Marker();
			driverLocationMarker.type = "position";

			driverLocationMarker.location = new fr.mirotix.android.domain.Location();
			driverLocationMarker.location.position = new Position();
			driverLocationMarker.location.position.latitude = currentDriverLocation.getLatitude();
			driverLocationMarker.location.position.longitude = currentDriverLocation.getLongitude();

			MirotixWebServices.getInstance().updateDriverPosition(authLogin, authToken, driverLocationMarker, new Callback<ErrorResponse>() {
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
	 * For example, "owed" returns true, while "done" or null returns false.
	 */
	private boolean orderIsActive(String status) {
		return "sent".equals(status) || "started".equals(status) || "waiting".equals(status)
				|| "running".equals(status) || "arrived".equals(status) || "owed".equals(status); 
	}
	
	/**
	 * A marker is shown only when it is available and its type's layer is on. For example, an
	 * available "poi" marker is hidden while showPOI is false, and an available marker of any
	 * other type than "favorite" or "poi" is always shown.
	 */
	private boolean showMarker(Marker marker) {
		return marker.available && (!"favorite".equals(marker.type) || showFavorites) && (!"poi".equals(marker.type) || showPOI);
	}
}
