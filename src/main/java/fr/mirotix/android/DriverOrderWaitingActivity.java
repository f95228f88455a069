/*
 * Runs the pickup phase of an order: the map shows only the pickup marker, with no route, and the
 * accept button reports that the client is on board. That sets the order status to "running" on
 * the server and, on success, opens the running screen with the same order. On failure the error
 * is shown and the screen stays.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.domain.requestbody.JSONParams;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverOrderWaitingActivity extends DriverOrderWorkflowActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBarTitle.setText("2/4 PRISE EN CHARGE");

		departureImage.setImageDrawable(getResources().getDrawable(R.drawable.bulle_etat_en_cours));
		arrivalImage.setImageDrawable(getResources().getDrawable(R.drawable.bulle_etat_inactive));

		availableLabel.setText("CLIENT PRIS EN CHARGE");
		unavailableLabel.setText("ANNULER LA COURSE");

		// Clearing first drops anything the map already holds, leaving just the pickup marker.
		googleMap.clear();
		googleMap.addMarker(new MarkerOptions().position(new LatLng(order.start.location.position.latitude, order.start.location.position.longitude))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.picto_adresse_client)));
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is set again on each onStart, replacing the earlier one.
		availableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				availableClickColorsChanges();
				loader.show();
				JSONParams params = new JSONParams();
				params.status = "running";
				MirotixWebServices.getInstance().updateOrder(authLogin, authToken, order.key, params, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						Intent confirmIntent = new Intent(DriverOrderWaitingActivity.this, DriverOrderRunningActivity.class);
						confirmIntent.putExtra("order", order);
						confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(confirmIntent);
						overridePendingTransition(0, 0);
						finish();
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, DriverOrderWaitingActivity.this, getLayoutInflater());
					}
				});
			}
		});
	}
}
