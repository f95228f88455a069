/*
 * Shows a map for a logged-in client and keeps it filled with the markers that the web service
 * returns around the camera centre. A refresh runs on each camera move, on a fixed period while
 * the activity is resumed, and when the map settings dialog is closed with OK. Each camera move
 * also starts a background geocoding task that fills selectedPoint and currentPosition. The viseur
 * button, the marker click listener and the side menu read those fields to start the order
 * activities. The surroundingsRequest counter is shared by every refresh, so only the newest
 * answer, and the icons it loads, reach the map. onCreate prepares the map, onStart wires the
 * listeners and the one-time popups, and onResume and onPause start and stop the periodic refresh.
 */
package fr.mirotix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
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

import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.News;
import fr.mirotix.android.domain.NewsList;
import fr.mirotix.android.domain.Position;
import fr.mirotix.android.domain.Surroundings;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.CustomGeocoder;
import fr.mirotix.android.service.MapUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/********************************************************************************
 * Main activity when a client is logged.
 * Display a map centered on the client position and some popups.
 ********************************************************************************/
public class ClientMainActivity extends DrawersActionBarActivity {
	
	private MapView mapView;
	private GoogleMap googleMap;
	private ImageView mapSettings, mapViseur;
	private TextView addressLine;
	/**
	 * Closest markers are the first shown marker of each type in the latest answer, in the order
	 * the service sent them; they are null until an answer holds one.
	 */
	private Marker selectedPoint, closestDriver, closestPoi, closestFavorite, currentPosition;
	private SharedPreferences mapSettingsPreferences;
	/**
	 * Links each drawn map marker to the domain marker it came from; replaced on every refresh, so
	 * it only holds markers of the current drawing.
	 */
	private Map<com.google.android.gms.maps.model.Marker, Marker> markerMapping;
    /**
     * Map markers of driver type from the current drawing; the marker click listener checks
     * membership here to decide which screen to open.
     */
    private List<com.google.android.gms.maps.model.Marker> driverList;
	/**
	 * The favorite and POI flags are read by showMarker and persisted by the settings switches;
	 * showNews comes from the intent and is cleared once the news has been requested.
	 */
	private boolean showFavorites, showPOI, showNews;
	/**
	 * Latest geocoding task, kept so that the next camera move or onDestroy can cancel it.
	 */
	private LocationFromLatLng locationFromLatLng;
    private LinearLayout closestDriverLayout;
    private TextView closestDriverFirstLine, closestDriverSecondLine;
    private ImageView closestDriverPicto;
    /**
     * Distance from the camera centre to the far-left corner of the visible region, set on each
     * camera change; it is 0 until the first camera change, so a refresh before then sends a
     * radius of 0.
     */
    private double mapRadius;
    /** Counts the surroundings requests, so that only the latest one's answer is drawn. */
    private int surroundingsRequest;
    /**
     * Player for the refused-order sound, kept so onDestroy can release it.
     */
    private MediaPlayer mp;
    private PowerManager powerManager;

    /**
     * Created with the activity on the main thread, so the posted refresh runs on the UI thread
     * and can touch the map.
     */
    private Handler customHandler = new Handler();

    //Periodic task update the map with sourrounding markers
    private Runnable surroundingsPeriodicUpdate = new Runnable() {
        // Refreshes around the camera centre rather than the device location, then reposts itself;
        // the loop runs until onPause removes the pending post.
        public void run() {
            final LatLng cameraCenterLocation = googleMap.getCameraPosition().target;
            calculateSurroundings(cameraCenterLocation.latitude, cameraCenterLocation.longitude, mapRadius);
            customHandler.postDelayed(this, Constants.TWENTY_SEC_REFRESH_PERIOD);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_main);
		
		// Filter switches live in their own preferences file; both default to shown when never
		// set.
		mapSettingsPreferences = this.getSharedPreferences(
				"mirotix_settings_preferences", Context.MODE_PRIVATE);
		showFavorites = mapSettingsPreferences.getBoolean("show_favorites", true);
		showPOI = mapSettingsPreferences.getBoolean("show_poi", true);
		
		mapView = (MapView) findViewById(R.id.mapView);
		addressLine = (TextView) findViewById(R.id.address_line);
		closestDriverLayout = (LinearLayout) findViewById(R.id.closest_driver_layout);
        closestDriverFirstLine = (TextView) findViewById(R.id.closest_driver_first_line);
        closestDriverSecondLine = (TextView) findViewById(R.id.closest_driver_second_line);
        closestDriverPicto = (ImageView) findViewById(R.id.closest_driver_picto);
		mapSettings = (ImageView) findViewById(R.id.map_setting);
		mapViseur = (ImageView) findViewById(R.id.map_viseur);

		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		showNews = getIntent().getBooleanExtra("show_news", false);

		// The map library must be initialised before BitmapDescriptorFactory is used for marker
		// icons; a failure is only printed and the activity carries on.
		try {
			MapsInitializer.initialize(this.getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Getting a reference to the map
		googleMap = mapView.getMap();
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);

		// location is null when no fix is available; the camera then keeps its default position
		// and a popup asks the user to turn on GPS.
		location = getLocation();

		if(location != null){
			//Display current client location and center map on it
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), Constants.MAP_DEFAULT_RADIUS));
		} else {
			WebServiceErrorHandler.popupMessage("Impossible de vous localiser.\n Veuillez activer votre GPS.", 
					this, getLayoutInflater());
		}

        // Kept for launchRefusedPopUp, which wakes the screen while the refused-order popup
        // appears.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	}
	
	@Override
	public void onStart(){
        super.onStart();
        // Each camera move recomputes the radius, reloads the surroundings and replaces any
        // running geocoding task, so the address line follows the latest centre.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Projection projection = googleMap.getProjection();
                VisibleRegion visibleRegion = projection.getVisibleRegion();

                final LatLng cameraCenterLocation = cameraPosition.target;
                LatLng farLeft = visibleRegion.farLeft;

                // Centre-to-corner distance makes the request cover the whole visible area,
                // corners included.
                mapRadius = MapUtils.distance(cameraCenterLocation, farLeft);

                calculateSurroundings(cameraCenterLocation.latitude, cameraCenterLocation.longitude, mapRadius);

                if (locationFromLatLng != null)
                    locationFromLatLng.cancel(true);

                locationFromLatLng = new LocationFromLatLng(ClientMainActivity.this);
                locationFromLatLng.execute(cameraCenterLocation);
            }
        });

        // Marks the orders entry of the side menu as the selected one.
        orderImage.setImageResource(R.drawable.button_commandes_selected_menu_lateral_commandes);

		// The news is fetched at most once per intent: the flag and the extra are both reset
		// below, so returning to this activity, which runs onStart again, does not show the popups
		// twice.
		if(showNews) {
			MirotixWebServices.getInstance().fetchNews("client", new Callback<NewsList>() {
				@Override
				public void success(NewsList newsList, Response response) {

					for (final News news : newsList.news) {
						// Each promoted item gets its own dialog, so several promoted items open
						// several stacked dialogs; items that are not promoted are skipped.
						if (news.promoted) {
							final Dialog dialog = new Dialog(ClientMainActivity.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

							dialog.setContentView(R.layout.news_dialog_popup);
							TextView popupTitle = (TextView) dialog.findViewById(R.id.title);
							TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);
							TextView popupButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
							TextView popupButtonMore = (TextView) dialog.findViewById(R.id.dialogButtonMore);

							popupTitle.setText(news.title);
							popupText.setText(news.subtitle);

							popupButtonOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							popupButtonMore.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();

									Intent intent = new Intent(ClientMainActivity.this, NewsDetailActivity.class);
									intent.putExtra("news", news);
									startActivity(intent);
								}
							});

							dialog.show();
						}
					}
				}

				// A failed news fetch is ignored and shows nothing.
				@Override
				public void failure(RetrofitError error) {
				}
			});

			showNews = false;
			getIntent().putExtra("show_news", false);
		}

        // One-shot like the news: the extra is set back to false after the popup, so a later
        // onStart does not replay it.
        if (getIntent().getBooleanExtra("show_refused_popup",false)) {
            launchRefusedPopUp();
            getIntent().putExtra("show_refused_popup", false);
        }

		// The settings dialog starts from the current flags; each switch updates its flag and
		// writes it at once with apply.
		mapSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ClientMainActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.setting_dialog_popup);

                ToggleButton favoriteSwitch = ((ToggleButton) dialog.findViewById(R.id.favorite_switch));
                ToggleButton poiSwitch = ((ToggleButton) dialog.findViewById(R.id.poi_switch));
				 
                favoriteSwitch.setChecked(showFavorites);
                poiSwitch.setChecked(showPOI);
				
				TextView dialogButtonOK = (TextView) dialog.findViewById(R.id.dialogButtonOK);
				
				favoriteSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						showFavorites = isChecked;
                        Editor settingsEditor = mapSettingsPreferences.edit();
						settingsEditor.putBoolean("show_favorites", isChecked);
                        settingsEditor.apply();
					}
				});
				
				poiSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						showPOI = isChecked;
                        Editor settingsEditor = mapSettingsPreferences.edit();
						settingsEditor.putBoolean("show_poi", isChecked);
                        settingsEditor.apply();
					}
				});
				
				// Only OK redraws with the new filters; closing the dialog another way keeps the
				// new flags but waits for the next camera move or periodic refresh.
				dialogButtonOK.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						final LatLng cameraCenterLocation = googleMap.getCameraPosition().target;
                        calculateSurroundings(cameraCenterLocation.latitude, cameraCenterLocation.longitude, mapRadius);
					}
				});

				dialog.show();
			}
		});

        mapViseur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Nothing to confirm until the camera centre has been geocoded.
                if (selectedPoint == null) {
                    return;
                }
                final Intent clientConfirmOrderIntent = new Intent(ClientMainActivity.this, ClientOrderConfirmOrderActivity.class);
                clientConfirmOrderIntent.putExtra("location", selectedPoint.location);
                startActivity(clientConfirmOrderIntent);
			}
		});

        // A driver row opens the departure choice with the closest POI, the closest favourite and
        // both geocoded points; any other row goes straight to order confirmation with that row's
        // location.
        rightMenuListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Marker item = (Marker) surroundingsAdapter.getItem(position);
                if("driver".equals(item.type)) {
                    Intent intent = new Intent(ClientMainActivity.this, ClientOrderChooseDepartureAddressActivity.class);
                    intent.putExtra("closest_poi", closestPoi);
                    intent.putExtra("closest_favorite", closestFavorite);
                    intent.putExtra("selected_point", selectedPoint);
                    intent.putExtra("current_position", currentPosition);

                    startActivity(intent);
                } else {
                    final Intent clientConfirmOrderIntent = new Intent(ClientMainActivity.this, ClientOrderConfirmOrderActivity.class);
                    clientConfirmOrderIntent.putExtra("location", item.location);
                    startActivity(clientConfirmOrderIntent);
                }
            }
        });
	}

    @Override
    public void onResume(){
        super.onResume();
        mapView.onResume();
        // The first periodic refresh comes one period after resuming, since camera changes already
        // trigger a refresh when the map is shown.
        customHandler.postDelayed(surroundingsPeriodicUpdate, Constants.TWENTY_SEC_REFRESH_PERIOD);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Removing the pending post stops the refresh loop, so no surroundings requests are sent
        // while paused.
        customHandler.removeCallbacks(surroundingsPeriodicUpdate);
    }

    /**
     * The map and both lookup structures are cleared at once, before the answer arrives, so the
     * map stays empty while the request is pending. Example: two quick camera moves send requests
     * 1 and 2; answer 1 then finds surroundingsRequest at 2 and returns, and only answer 2 draws.
     */
    private void calculateSurroundings(double latitude, double longitude, double radius) {
        final int request = ++surroundingsRequest;
        markerMapping = new HashMap<com.google.android.gms.maps.model.Marker, Marker>();

        googleMap.clear();
        driverList = new ArrayList<>();

        MirotixWebServices.getInstance().getSurroundings(authLogin, authToken, String.valueOf(latitude), String.valueOf(longitude), String.valueOf(radius), new Callback<Surroundings>() {
            @Override
            public void success(Surroundings surroundings, Response response) {
                // Only the newest request draws; an older answer would mix its markers in.
                if (request != surroundingsRequest) {
                    return;
                }

                // Cleared so that a type missing from this answer does not keep a marker from an
                // earlier drawing.
                closestDriver = null;
                closestPoi = null;
                closestFavorite = null;
                // Shown again below when this answer has a driver.
                closestDriverLayout.setVisibility(View.GONE);

                // Markers that showMarker rejects are neither drawn nor considered as closest of
                // their type.
                for (Marker drawMarker : surroundings.markers) {

                    if (showMarker(drawMarker)) {
                        Position position = drawMarker.location.position;
                        BitmapDescriptor markerTypeIcon = null;

                        // A remote icon is fetched off the main thread and set on the marker when it
                        // arrives; until then, or if loading fails, markerTypeIcon stays null.
                        if (drawMarker.icon == null) {
                            // A marker with no icon URL gets the bundled pin; with a URL, the
                            // map's default marker shows until the download completes.
                            markerTypeIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_mirotix);
                        }

                        final com.google.android.gms.maps.model.Marker mapMarker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(position.latitude, position.longitude))
                                .icon(markerTypeIcon));
                        if (drawMarker.icon != null) {
                            Ion.with(getApplicationContext()).load(drawMarker.icon).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap markerIconBitmap) {
                                    // The counter check stops an icon that arrives after a newer
                                    // refresh from being set on a marker that the newer refresh
                                    // has already cleared.
                                    if (markerIconBitmap != null && request == surroundingsRequest) {
                                        mapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIconBitmap));
                                    }
                                }
                            });
                        }
                        markerMapping.put(mapMarker, drawMarker);

                        if ("driver".equals(drawMarker.type)) {
                            // Without a device fix, no distance can be shown, so the
                            // closest-driver panel stays hidden; the driver is still drawn and
                            // added to driverList.
                            if (closestDriver == null && location != null) {
                                closestDriver = drawMarker;

                                closestDriverLayout.setVisibility(View.VISIBLE);
                                // The distance shown is from the device location to the driver,
                                // not from the camera centre.
                                closestDriverFirstLine.setText(drawMarker.title + " (" + MapUtils.displayDistance(
                                        MapUtils.distance(new LatLng(location.getLatitude(), location.getLongitude()),
                                                new LatLng(drawMarker.location.position.latitude, drawMarker.location.position.longitude))) + ")");
                                closestDriverSecondLine.setText(drawMarker.subtitle);
                                closestDriverPicto.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
                                        final Intent departureIntent = new Intent(ClientMainActivity.this, ClientOrderChooseDepartureAddressActivity.class);
                                        departureIntent.putExtra("closest_poi", closestPoi);
                                        departureIntent.putExtra("closest_favorite", closestFavorite);
                                        departureIntent.putExtra("selected_point", selectedPoint);
                                        departureIntent.putExtra("current_position", currentPosition);

                                        startActivity(departureIntent);
									}
								});
                            }

                            driverList.add(mapMarker);
                        } else if ("poi".equals(drawMarker.type)) {
                            if (null != drawMarker && closestPoi == null) {
                                closestPoi = drawMarker;
                            }
                        } else if ("favorite".equals(drawMarker.type)) {
                            if (null != drawMarker && closestFavorite == null) {
                                closestFavorite = drawMarker;
                            }
                        }
                    }
                }

                // Both listeners are set again after each answer. The map marker click listener
                // returns false, so the map's default handling still runs; that handling centres
                // the camera on the marker and so triggers a new refresh.
                googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                        if (driverList.contains(marker)) {
                            final Intent departureIntent = new Intent(ClientMainActivity.this, ClientOrderChooseDepartureAddressActivity.class);
                            departureIntent.putExtra("closest_poi", closestPoi);
                            departureIntent.putExtra("closest_favorite", closestFavorite);
                            departureIntent.putExtra("selected_point", selectedPoint);
                            departureIntent.putExtra("current_position", currentPosition);

                            startActivity(departureIntent);
                        } else {
                            // Unmapped markers and markers of other types fall back to the
                            // geocoded camera centre, and open nothing before it is geocoded.
                            final Marker possibleFavOrPoi = markerMapping.get(marker);
                            final Intent clientConfirmOrderIntent = new Intent(ClientMainActivity.this, ClientOrderConfirmOrderActivity.class);
                            if (possibleFavOrPoi != null && ("poi".equals(possibleFavOrPoi.type) || "favorite".equals(possibleFavOrPoi.type))) {
                                clientConfirmOrderIntent.putExtra("location", possibleFavOrPoi.location);
                            } else if (selectedPoint != null) {
                                clientConfirmOrderIntent.putExtra("location", selectedPoint.location);
                            } else {
                                return false;
                            }
                            startActivity(clientConfirmOrderIntent);
                        }

                        return false;
                    }
                });

                googleMap.setOnMapClickListener(new OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng location) {
                        //Do nothing
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the map stays cleared until the next refresh succeeds.
                WebServiceErrorHandler.handleFailure(error, ClientMainActivity.this, getLayoutInflater());
            }
        });
    }

    /**
     * Unavailable markers are never shown; favourites and POIs also depend on their switch, and
     * any other type, drivers included, is shown whenever it is available. Example: an available
     * POI with showPOI false gives false.
     */
    private boolean showMarker(Marker marker) {
        return marker.available
                && (!"favorite".equals(marker.type) || showFavorites)
                && (!"poi".equals(marker.type) || showPOI);
    }

	/**
	 * The geocoding task is cancelled and the player released before the map view is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (locationFromLatLng != null) {
			locationFromLatLng.cancel(true);
		}

        if (mp != null) {
            mp.release();
        }
        mapView.onDestroy();

		super.onDestroy();
	}
	
	/**
	 * Inner task that writes the activity's selectedPoint, location and currentPosition from its
	 * background thread; its String result is always empty and is not used.
	 */
	public class LocationFromLatLng extends AsyncTask<LatLng, Void, String>{

		private final Context mContext;

	    public LocationFromLatLng(Context context) {
	        super();
	        mContext = context;
	    }

		@Override
		protected String doInBackground(LatLng... params) {
			final LatLng gpsLocation = params[0];
			Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());

            // Geocodes the camera centre; the result may be null, which onPostExecute checks.
            selectedPoint = CustomGeocoder.transformToMarker(gpsLocation, geoCoder);

            // The device position is geocoded again on each camera move, so currentPosition
            // follows the latest fix that reaches the departure screen.
            location = ClientMainActivity.this.getLocation();

            if(location != null) {
                currentPosition = CustomGeocoder.transformToMarker(new LatLng(location.getLatitude(), location.getLongitude()), geoCoder);
            }


	        return "";
		}

		/**
		 * Runs on the UI thread, and does not run at all when the task was cancelled, so only a
		 * task that finished uncancelled updates the address line.
		 */
		@Override
		protected void onPostExecute(String result) {
            // Formats the address as "street, zipCode city"; without an address, the line keeps
            // its previous text.
            if(selectedPoint != null && selectedPoint.location.address != null)
			    addressLine.setText(selectedPoint.location.address.street + ", " + 
						selectedPoint.location.address.zipCode + " " + 
						selectedPoint.location.address.city);
		}
	}


    /**
     * Shows the cancelled-order popup, plays its sound and briefly turns the screen on so that the
     * user notices it.
     */
    private void launchRefusedPopUp() {
        final Dialog dialog = new Dialog(ClientMainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_dialog_popup);
        ImageView popupImage= (ImageView) dialog.findViewById(R.id.popup_image);
        TextView popupText = (TextView) dialog.findViewById(R.id.popup_text);

        popupImage.setImageDrawable(getResources().getDrawable(R.drawable.pn_canceled_order));
        popupText.setText("Ooops !\nLe chauffeur vient d’annuler la commande. Lancez une nouvelle demande depuis la page Commande.");
        // The player is stored in the field so that onDestroy can release it.
        mp = MediaPlayer.create(this, R.raw.pn_refused_order);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        PowerManager.WakeLock w = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
        // With a timeout, the lock is released on its own after 3000 ms, so nothing has to release
        // it later.
        w.acquire(3000);

        TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
