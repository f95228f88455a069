/*
 * Offers up to four departure points for a new order: the current position, the closest point of
 * interest, the closest favorite and a point picked on the map, each passed in as a serialized
 * Marker extra. onCreate reads the markers and binds the rows. onStart then fills and arms only
 * the rows whose marker carries a location with an address. Tapping an armed row opens
 * ClientOrderConfirmOrderActivity with that location, and onActivityResult closes this screen
 * whenever that activity returns, so the user does not land back on this chooser after the
 * confirmation step.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.service.Constants;

public class ClientOrderChooseDepartureAddressActivity extends DrawersActionBarActivity {
	
    /**
     * Candidate departure points read from the intent in onCreate, before onStart uses them; any
     * of them may be null. The click listeners read these fields again at tap time.
     */
    private Marker closestPoi;
    private Marker closestFavorite;
    private Marker selectedPoint;
    private Marker currentPosition;
    
    private LinearLayout currentLocationLayout;
    private TextView currentLocationValue;
    private LinearLayout mapLocationLayout;
    private TextView mapLocationValue;
    private LinearLayout favoriteLocationLayout;
    private TextView favoriteLocationValue;
    private LinearLayout aroundLocationLayout;
    private TextView aroundLocationValue;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_choose_departure_address);
        hideRightMenuButton();
        
        closestPoi = (Marker) getIntent().getSerializableExtra("closest_poi");
        closestFavorite = (Marker) getIntent().getSerializableExtra("closest_favorite");
        selectedPoint = (Marker) getIntent().getSerializableExtra("selected_point");
        currentPosition = (Marker) getIntent().getSerializableExtra("current_position");
        
        // The row layouts receive the click listeners and the TextViews show the addresses. A row
        // whose marker is unusable keeps whatever its layout defines and gets no listener.
        currentLocationLayout = (LinearLayout) findViewById(R.id.current_location_layout);
        currentLocationValue = (TextView) findViewById(R.id.current_location_address);
        mapLocationLayout = (LinearLayout) findViewById(R.id.map_location_layout);
        mapLocationValue = (TextView) findViewById(R.id.map_location_address);
        favoriteLocationLayout = (LinearLayout) findViewById(R.id.favorite_location_layout);
        favoriteLocationValue = (TextView) findViewById(R.id.favorite_location_address);
        aroundLocationLayout = (LinearLayout) findViewById(R.id.around_location_layout);
        aroundLocationValue = (TextView) findViewById(R.id.around_location_address);
    }
 
    @Override
    public void onStart()
    {
        // Runs each time the screen becomes visible; the rows are rebuilt from the same markers,
        // so repeating it gives the same texts and listeners.
        super.onStart();
        // Current location
        if(currentPosition != null && currentPosition.location != null && currentPosition.location.address != null) {
        	currentLocationValue.setText(currentPosition.location.address.street + ", "
    			+ currentPosition.location.address.zipCode + " "
    			+ currentPosition.location.address.city
    		);
        	currentLocationLayout.setOnClickListener(
        		new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// All four rows open the confirmation screen with one request code and pass
        				// only the Location under "location". onActivityResult relies on that code
        				// to close this screen.
        				Intent confirmationIntent = new Intent(ClientOrderChooseDepartureAddressActivity.this, ClientOrderConfirmOrderActivity.class);
        				confirmationIntent.putExtra("location", currentPosition.location);
        				startActivityForResult(confirmationIntent, Constants.ACTIVITY_CONFIRM_ORDER_FINISHED);
        			}
        		}
    		);
        }
        // Closest POI
        if(closestPoi != null && closestPoi.location != null && closestPoi.location.address != null) {
        	// Unlike the other rows, this one shows the marker's title rather than the address,
        	// yet it still requires an address before it is armed.
        	aroundLocationValue.setText(closestPoi.title);
        	aroundLocationLayout.setOnClickListener(
            		new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				Intent confirmationIntent = new Intent(ClientOrderChooseDepartureAddressActivity.this, ClientOrderConfirmOrderActivity.class);
            				confirmationIntent.putExtra("location", closestPoi.location);
            				startActivityForResult(confirmationIntent, Constants.ACTIVITY_CONFIRM_ORDER_FINISHED);
            			}
            		}
        		);
        }
        // Closest favorite
        if(closestFavorite != null && closestFavorite.location != null && closestFavorite.location.address != null) {
        	favoriteLocationValue.setText(closestFavorite.location.address.street + ", "
    			+ closestFavorite.location.address.zipCode + " "
    			+ closestFavorite.location.address.city
            );
        	favoriteLocationLayout.setOnClickListener(
            		new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				Intent confirmationIntent = new Intent(ClientOrderChooseDepartureAddressActivity.this, ClientOrderConfirmOrderActivity.class);
            				confirmationIntent.putExtra("location", closestFavorite.location);
            				startActivityForResult(confirmationIntent, Constants.ACTIVITY_CONFIRM_ORDER_FINISHED);
            			}
            		}
        		);
        }
    	// Selected on map position
        if(selectedPoint != null && selectedPoint.location != null && selectedPoint.location.address != null) {
        	mapLocationValue.setText(selectedPoint.location.address.street + ", "
    			+ selectedPoint.location.address.zipCode + " "
    			+ selectedPoint.location.address.city
            );
        	mapLocationLayout.setOnClickListener(
            		new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				Intent confirmationIntent = new Intent(ClientOrderChooseDepartureAddressActivity.this, ClientOrderConfirmOrderActivity.class);
            				confirmationIntent.putExtra("location", selectedPoint.location);
            				startActivityForResult(confirmationIntent, Constants.ACTIVITY_CONFIRM_ORDER_FINISHED);
            			}
            		}
        		);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// locationManager and subscribeLocation are inherited from the base activity. Location
    	// updates are subscribed on every resume, but only while the GPS provider is enabled.
    	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			subscribeLocation();
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) {
	    	// resultCode is not checked, so this screen closes both after an order is sent and
	    	// when the user backs out of the confirmation screen, since either way the result
	    	// arrives under this request code.
	    	case Constants.ACTIVITY_CONFIRM_ORDER_FINISHED:
	    		// Back from the order confirmation screen: close this one too
	    		finish();
	    }
    }
}
