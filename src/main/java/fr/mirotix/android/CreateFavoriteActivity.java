/*
 * Edits a favorite's address and title and submits them. The address toggles between a read-only
 * TextView and an editable layout. Tapping the view opens the editor; when the editor loses focus
 * with text in it, getLocationFromAddress geocodes that text on the calling thread. A match
 * replaces departureLocation and the shown address, while no match shows "Adresse inconnue" and
 * restores the previous address text. Confirming builds a new Marker from departureLocation and
 * the title, then opens FavoritesListActivity and finishes on success.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Location;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Position;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.CustomGeocoder;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Saves a favorite address. An optional "location" extra pre-fills the address. An optional
 * "favorite" extra switches to edit mode: the fields are pre-filled and confirming sends
 * updateFavorite for that favorite instead of addFavorite.
 */
public class CreateFavoriteActivity extends TitleActionBarActivity {
	
	/**
	 * The address that confirming sends. It comes from the "location" extra, an accepted geocode
	 * or a FindAddressTask result.
	 */
	private Location departureLocation;
	
	/**
	 * Non-null means edit mode. Its key, with the "favorite-" text removed, names the favorite to
	 * update.
	 */
	private Marker favorite;

	private TextView departureView;

	private EditText departureEdit;

	private TextView confirmButton;

	private String authToken;

	private RelativeLayout departureLayout;

	private ProgressDialog loader;

	private String authLogin;

	/**
	 * Cancelled in onDestroy when it has been set.
	 */
	private FindAddressTask findAddressTask;
	
	private EditText favoriteTitleText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_create_favorite);
		
		favorite = (Marker) getIntent().getSerializableExtra("favorite");
		
		if (favorite == null) {
			this.actionBarTitle.setText("AJOUTER UNE NOUVELLE ADRESSE");
		} else {
			this.actionBarTitle.setText("MODIFIER UNE ADRESSE");
		}
		
		// One spinner is shared by the confirm button and FindAddressTask.
		this.loader = AnimUtils.setUpLoadingSpinner(this);
		
		SharedPreferences mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
		authLogin = mSharedPreferences.getString("X-Auth-Login", "");
		authToken = mSharedPreferences.getString("X-Auth-Token", "");
		
		departureLayout = (RelativeLayout) findViewById(R.id.address_edit_layout);
		departureEdit = (EditText) findViewById(R.id.address_edit);
		departureView = (TextView) findViewById(R.id.address_view);
		
		favoriteTitleText = (EditText) findViewById(R.id.favorite_title_text);
		confirmButton = (TextView) findViewById(R.id.favorite_add_button);
		
		departureLocation = (Location) getIntent().getSerializableExtra("location");
		
		// With a location the read-only view shows it; without one the editor is shown and the
		// view hidden.
		if (departureLocation != null) {
			departureView.setText(formatAddress(departureLocation.address));
		} else {
			departureLayout.setVisibility(View.VISIBLE);
			departureView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// In edit mode the editor is refilled on every onStart, so text typed before the activity
		// went to the background is overwritten. departureLocation is not taken from the favorite
		// here.
		if (favorite != null) {
			departureEdit.setText(favorite.location.address.street + " " + favorite.location.address.zipCode + " "
					+ favorite.location.address.city);
			
			departureLayout.setVisibility(View.VISIBLE);
			departureView.setVisibility(View.GONE);
			favoriteTitleText.setText(favorite.title != null ? favorite.title : "");
		}
		
		departureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				departureLayout.setVisibility(View.VISIBLE);
				departureEdit.requestFocus();
				departureView.setVisibility(View.GONE);
			}
		});

		departureEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only focus loss matters: that is when the typed address is either discarded or
				// geocoded.
				if (!hasFocus) {
					if (departureEdit.getText().toString() == null || departureEdit.getText().toString().isEmpty()) {
						// Emptying the editor just switches back to the view; departureLocation
						// keeps its previous value.
						departureLayout.setVisibility(View.GONE);
						departureView.setVisibility(View.VISIBLE);
					} else {
						// Geocoder lookups block until they return, so the UI waits here for the
						// result.
						Location newStartLocation = getLocationFromAddress(departureEdit.getText()
								.toString());
						
						if (newStartLocation != null && newStartLocation.address != null) {
							departureLayout.setVisibility(View.GONE);
							departureView.setText(formatAddress(newStartLocation.address));
							departureLocation = newStartLocation;
							departureView.setVisibility(View.VISIBLE);
						} else {
							WebServiceErrorHandler.popupMessage("Adresse inconnue", CreateFavoriteActivity.this, getLayoutInflater());
							
							// The previous address is restored with the country included, unlike
							// the edit-mode pre-fill. With no previous location the typed text
							// stays.
							if (departureLocation != null) {
								departureEdit.setText(departureLocation.address.street + " " + departureLocation.address.zipCode
										+ " " + departureLocation.address.city + " " + departureLocation.address.country);	
							}
						}
					}
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This local Marker shadows the favorite field. departureLocation is sent as it
				// is, which is null when no address was ever accepted; an update then keeps the
				// favorite's place.
				Marker favorite = new Marker();
				favorite.location = departureLocation;
				favorite.type = "favorite";
				favorite.title = favoriteTitleText.getText().toString();
				
				loader.show();
				
				// One callback serves both the add and update calls.
				Callback<Marker> callback = new Callback<Marker>() {

					@Override
					public void success(Marker marker, Response response) {
						loader.dismiss();
						
						Intent intent = new Intent(CreateFavoriteActivity.this, FavoritesListActivity.class);
						startActivity(intent);
						
						CreateFavoriteActivity.this.finish();
					}
					
					@Override
					public void failure(RetrofitError err) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(err, CreateFavoriteActivity.this, getLayoutInflater());
					}
				};
				
				// The qualified name reaches the field, because the local Marker above shadows it.
				if (CreateFavoriteActivity.this.favorite == null) {
					MirotixWebServices.getInstance().addFavorite(authLogin, authToken, favorite, callback);
				} else {
					// replace removes every occurrence of "favorite-", not only a leading one; for
					// example, "favorite-42" becomes "42".
					MirotixWebServices.getInstance().updateFavorite(authLogin, authToken,
							CreateFavoriteActivity.this.favorite.key.replace("favorite-", ""), favorite, callback);
				}
			}
		});
	}
	
    /**
     * Formats an address as "street, zip city"; for example, "1 rue A", "75001", "Paris" gives "1
     * rue A, 75001 Paris". A null field prints as "null", and a null address gives "No address
     * found".
     */
    private String formatAddress(Address address) {
        return address != null ? address.street + ", "
                + address.zipCode + " " + address.city
                : "No address found";
    }
    
    @Override
    protected void onDestroy() {
        if (loader != null) {
            loader.dismiss();
        }
        if (findAddressTask != null) {
            findAddressTask.cancel(true);
        }
        super.onDestroy();
    }
    
    /**
     * Geocodes params[0] on a background thread through CustomGeocoder, with the shared spinner
     * shown before and dismissed after. As an inner class it updates the activity's views and
     * departureLocation directly, in the same way as the focus listener.
     */
    public class FindAddressTask extends AsyncTask<String, Void, Marker> {
        private final Context mContext;

        public FindAddressTask(Context context) {
            super();
            this.mContext = context;

        }

        @Override
        protected void onPreExecute() {
            loader.show();
        }

        @Override
        protected Marker doInBackground(String... params) {
            String searchedAddress = params[0];
            Geocoder geocoder = new Geocoder(this.mContext, Locale.getDefault());
            return CustomGeocoder.transformToMarker(searchedAddress, geocoder);
        }

        @Override
        protected void onPostExecute(Marker result) {
            loader.dismiss();

    		// A non-null result is expected to carry a location; its address is passed to
    		// formatAddress as it is.
    		if (result != null) {
    			departureLayout.setVisibility(View.GONE);
    			departureView.setText(formatAddress(result.location.address));
    			departureLocation = result.location;
    			departureView.setVisibility(View.VISIBLE);
    		} else {
    			WebServiceErrorHandler.popupMessage("Adresse inconnue", CreateFavoriteActivity.this, getLayoutInflater());
    			
    			if (departureLocation != null) {
    				departureEdit.setText(departureLocation.address.street + " " + departureLocation.address.zipCode
    						+ " " + departureLocation.address.city + " " + departureLocation.address.country);	
    			}
    		}
        }
    }
    
	private Location getLocationFromAddress(String address) {
		Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		List<android.location.Address> addresses;
		try {
			addresses = geocoder.getFromLocationName(address, 1);

			if (addresses != null && !addresses.isEmpty()) {
				android.location.Address result = addresses.get(0);

				if (result != null) {
					Location newStartLocation = new Location();
					newStartLocation.address = new Address();
					newStartLocation.address.city = result.getLocality();
					newStartLocation.address.country = result.getCountryName();
					// getMaxAddressLineIndex() is -1 when there is no address line
					newStartLocation.address.street = result.getMaxAddressLineIndex() >= 0 ? result.getAddressLine(0) : "";
					newStartLocation.address.zipCode = result.getPostalCode();
					newStartLocation.position = new Position();
					newStartLocation.position.latitude = result.getLatitude();
					newStartLocation.position.longitude = result.getLongitude();
					
					return newStartLocation;	
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
