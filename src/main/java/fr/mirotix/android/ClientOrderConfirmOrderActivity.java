/*
 * Lets the user check or edit the departure, add an optional destination and a comment, then
 * submits the order to the web service. Each address is shown in a TextView; tapping it swaps in
 * an EditText, and losing focus geocodes the typed text with the platform Geocoder into
 * departureLocation or arrivalLocation and swaps the view back. The confirm button forces that
 * focus loss on both fields before building the Order from the two stored locations. On success it
 * moves to ClientOrderSentActivity and finishes, which in turn closes the departure chooser that
 * started this screen.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Location;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Position;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ClientOrderConfirmOrderActivity extends DrawersActionBarActivity {
	
	private EditText commentText;
	private TextView confirmButton;
	private RelativeLayout departureLayout;
	private EditText departureEdit;
	private TextView departureView;
	private RelativeLayout arrivalLayout;
	private EditText arrivalEdit;
	private TextView arrivalView;
	
	/**
	 * The accepted addresses. The departure starts from the "location" extra, while the arrival
	 * stays null until a destination is geocoded; with no arrival, the order is sent without a
	 * finish marker.
	 */
	private Location departureLocation;
	private Location arrivalLocation;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_order_confirm_order);
        hideRightMenuButton();
        
        this.commentText = (EditText) findViewById(R.id.comment_text);
        this.confirmButton = (TextView) findViewById(R.id.confirm_button);
        
        this.departureLayout = (RelativeLayout) findViewById(R.id.address_edit_layout);
        this.departureEdit = (EditText) findViewById(R.id.address_edit);
        this.departureView = (TextView) findViewById(R.id.address_view);
        
        this.arrivalLayout = (RelativeLayout) findViewById(R.id.destination_edit_layout);
        this.arrivalEdit = (EditText) findViewById(R.id.destination_edit);
        this.arrivalView = (TextView) findViewById(R.id.destination_view);
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
        // Tapping an address switches it to edit mode: the edit layout is shown and focused, and
        // the read-only view is hidden until the focus listener swaps them back.
        this.departureView.setOnClickListener(
        	new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			departureLayout.setVisibility(View.VISIBLE);
        			departureEdit.requestFocus();
        			departureView.setVisibility(View.GONE);
        		}
    		}
        );
        this.arrivalView.setOnClickListener(
        	new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			arrivalLayout.setVisibility(View.VISIBLE);
        			arrivalEdit.requestFocus();
        			arrivalView.setVisibility(View.GONE);
        		}
    		}
        );
        this.departureEdit.setOnFocusChangeListener(editStartAddressOnFocusChangeListener());
        this.arrivalEdit.setOnFocusChangeListener(editDestinationAddressOnFocusChangeListener());
        
        // The extra gives the first departure; one the user accepted since stays when the screen
        // starts again.
        if(this.departureLocation == null) {
        	this.departureLocation = (Location) getIntent().getSerializableExtra("location");
        }
        if(this.departureLocation != null) {
        	this.departureView.setText(formatAddress(this.departureLocation.address));
        }
        
        this.confirmButton.setOnClickListener(confirmButtonOnClickListener());
    }
	
	private View.OnFocusChangeListener editStartAddressOnFocusChangeListener() {
		return new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Only focus loss is handled. Text that cannot be geocoded shows an error and
				// refills the field with the last accepted address (street, zip, city and country
				// joined by spaces), leaving the edit open. An empty field simply returns to the
				// view and keeps the previous departure.
				if(!hasFocus) {
					if(departureEdit.getText().toString() != null && !departureEdit.getText().toString().isEmpty()) {
						Location newStartLocation = getLocationFromAddress(departureEdit.getText().toString());
						if(newStartLocation == null || newStartLocation.address == null) {
							WebServiceErrorHandler.popupMessage("Adresse inconnue", ClientOrderConfirmOrderActivity.this, getLayoutInflater());
							if(departureLocation != null) {
								departureEdit.setText(departureLocation.address.street + " " 
									+ departureLocation.address.zipCode + " " 
									+ departureLocation.address.city + " " 
									+ departureLocation.address.country
								);
							}
						} else {
							departureLayout.setVisibility(View.GONE);
							departureView.setText(formatAddress(newStartLocation.address));
							departureLocation = newStartLocation;
							departureView.setVisibility(View.VISIBLE);
						}
					} else {
						departureLayout.setVisibility(View.GONE);
						departureView.setVisibility(View.VISIBLE);
					}
				}
			}
		};
	}
	
	private View.OnFocusChangeListener editDestinationAddressOnFocusChangeListener() {
		return new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// Follows the departure flow, with one difference: clearing the field sets
					// arrivalLocation to null, which drops the destination from the order, and the
					// edit layout stays visible.
					if(arrivalEdit.getText().toString() != null && !arrivalEdit.getText().toString().isEmpty()) {
						Location newDestinationLocation = getLocationFromAddress(arrivalEdit.getText().toString());
						// getLocationFromAddress always attaches an address to a non-null result,
						// so checking for null alone covers the same cases as the departure check.
						if(newDestinationLocation == null) {
							WebServiceErrorHandler.popupMessage("Adresse inconnue", ClientOrderConfirmOrderActivity.this, getLayoutInflater());
							if(arrivalLocation != null) {
								arrivalEdit.setText(arrivalLocation.address.street + " " 
									+ arrivalLocation.address.zipCode + " " 
									+ arrivalLocation.address.city + " " 
									+ arrivalLocation.address.country
								);
							}
						} else {
							arrivalView.setText(formatAddress(newDestinationLocation.address));
							arrivalLocation = newDestinationLocation;
							arrivalLayout.setVisibility(View.GONE);
							arrivalView.setVisibility(View.VISIBLE);
						}
					} else {
						arrivalLocation = null;
					}
				}
			}
		};
	}
	
	private View.OnClickListener confirmButtonOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An address still being edited gives up focus first, so that it is looked up.
				departureEdit.clearFocus();
				arrivalEdit.clearFocus();
				// departureLocation is used as it stands, whether it came from the extra or from
				// the last successful lookup. Both markers get the type "position".
				Order order = new Order();
				order.comment = commentText.getText().toString();
				Marker departureMarker = new Marker();
				departureMarker.location = departureLocation;
				departureMarker.type = "position";
				order.start = departureMarker;
				if(arrivalLocation != null) {
					Marker arrivalMarker = new Marker();
					arrivalMarker.location = arrivalLocation;
					arrivalMarker.type = "position";
					order.finish = arrivalMarker;
				}
				
				// The loader stays up until the callback dismisses it on either outcome. authLogin
				// and authToken are inherited from the base activity.
				loader.show();
				MirotixWebServices.getInstance().createOrder(
					authLogin, 
					authToken,
					order,
					createOrderCallback()
				);
			}
		};
	}
	
	private retrofit.Callback<Order> createOrderCallback() {
		return new retrofit.Callback<Order>() {
			@Override
			public void success(Order order, Response response) {
				loader.dismiss();
				Intent orderSentIntent = new Intent(ClientOrderConfirmOrderActivity.this, ClientOrderSentActivity.class);
				orderSentIntent.putExtra("order", order);
				// CLEAR_TOP removes activities above an existing ClientOrderSentActivity in the
				// task. Finishing here also returns a result to the departure chooser, which then
				// finishes itself.
				orderSentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(orderSentIntent);
			    finish();
			}
			
			@Override
			public void failure(RetrofitError error) {
				// The screen stays open with its entries untouched, so the user can confirm again.
				loader.dismiss();
				WebServiceErrorHandler.handleFailure(error, ClientOrderConfirmOrderActivity.this, getLayoutInflater());
			}
		};
	}
	
	private String formatAddress(Address address) {
		// A null address gives "No address found". A null part inside a present address prints as
		// "null" through string concatenation.
		return address != null ? address.street + ", " + address.zipCode + " " + address.city : "No address found";
	}
	
	public Location getLocationFromAddress(String strAddress){
		// Asks for at most one match in the device's default locale and converts it into the app's
		// Location. No match, a null first entry or an IOException all give null.
		Geocoder coder = new Geocoder(getApplicationContext(), Locale.getDefault());
		try {
			List<android.location.Address> addresses = coder.getFromLocationName(strAddress, 1);
			if ((addresses == null) || addresses.isEmpty()) {
				return null;
			}
			android.location.Address location = addresses.get(0);
			if(location != null){
				Location mirotixLocation = new Location();
				mirotixLocation.address = new Address();
				mirotixLocation.address.city = location.getLocality();
				mirotixLocation.address.country = location.getCountryName();
				// An address with no lines has a max index of -1, so street becomes an empty
				// string instead of calling getAddressLine.
				mirotixLocation.address.street = location.getMaxAddressLineIndex() >= 0 ? location.getAddressLine(0) : "";
				mirotixLocation.address.zipCode = location.getPostalCode();
				
				mirotixLocation.position = new Position();
				mirotixLocation.position.latitude = location.getLatitude();
				mirotixLocation.position.longitude = location.getLongitude();
				return mirotixLocation;
			}
		}catch (IOException e) {
			// The failure is only logged, so callers see the same null as for an unknown address.
			e.printStackTrace();
		}
		return null;
	}
}
