/*
 * Runs the approach phase of an accepted order by drawing the driving route from the driver's
 * current position to the pickup point and centring the camera on the driver. The route is rebuilt
 * once when the map finishes loading and again on every location change. Each rebuild goes through
 * a background task that fetches the directions and then redraws the map. The accept button
 * reports arrival by setting the order status to "waiting" and opens the waiting screen.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.domain.requestbody.JSONParams;
import fr.mirotix.android.service.GMapV2GetRouteDirection;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverOrderStartedActivity extends DriverOrderWorkflowActivity {

	/**
	 * Shared with the background task: the endpoints are set before it starts, and document is
	 * filled in the background and read back on the UI thread.
	 */
	GMapV2GetRouteDirection v2GetRouteDirection;
	Document document;
	LatLng fromPosition;
	LatLng toPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBarTitle.setText("1/4 PHASE D'APPROCHE");

		departureImage.setImageDrawable(getResources().getDrawable(R.drawable.bulle_etat_en_cours));
		arrivalImage.setImageDrawable(getResources().getDrawable(R.drawable.bulle_etat_inactive));

		availableLabel.setText("SIGNALER MON ARRIVÉE");
		unavailableLabel.setText("ANNULER LA COURSE");

		// The first route is drawn once the map has loaded; later ones follow location updates.
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				updateRoad();
			}
		});

		googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
				updateRoad();
			}
		});

	}

	private void updateRoad() {
		// Each call stores a fresh location and starts its own task, and each task redraws the map
		// when it finishes.
		location = getLocation();
		v2GetRouteDirection = new GMapV2GetRouteDirection();
		fromPosition = new LatLng(location.getLatitude(), location.getLongitude());
		toPosition = new LatLng(order.start.location.position.latitude, order.start.location.position.longitude);
		GetRouteTask getRoute = new GetRouteTask();
		getRoute.execute();
		List<LatLng> markersToShow = new ArrayList<LatLng>();
		markersToShow.add(fromPosition);
		markersToShow.add(toPosition);
		// Only the camera's centre follows the driver; the zoom is kept.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(fromPosition));
	}

	@Override
	public void onStart() {

		super.onStart();

		availableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				availableClickColorsChanges();
				loader.show();
				JSONParams params = new JSONParams();
				// Arrival is reported as status "waiting". On success the same order object is
				// passed on; on failure the screen stays after the error is shown.
				params.status = "waiting";
				MirotixWebServices.getInstance().updateOrder(authLogin, authToken, order.key, params, new Callback<ErrorResponse>() {
					@Override
					public void success(ErrorResponse errorResponse, Response response) {
						loader.dismiss();
						Intent confirmIntent = new Intent(DriverOrderStartedActivity.this, DriverOrderWaitingActivity.class);
						confirmIntent.putExtra("order", order);
						confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(confirmIntent);
						overridePendingTransition(0, 0);
						finish();
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, DriverOrderStartedActivity.this, getLayoutInflater());
					}
				});
			}
		});

	}

	private class GetRouteTask extends AsyncTask<String, Void, String> {
		String response = "";

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {
			// Get All Route values
			document = v2GetRouteDirection.getDocument(fromPosition, toPosition, "driving");
			response = "Success";
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread; clearing drops the previous route and marker before the
			// pickup marker and the new orange polyline are added.
			googleMap.clear();
			googleMap.addMarker(new MarkerOptions().position(new LatLng(order.start.location.position.latitude, order.start.location.position.longitude)).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.picto_adresse_client)));
			if (response.equalsIgnoreCase("Success")) {
				ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
				PolylineOptions rectLine = new PolylineOptions().width(10).color(getResources().getColor(R.color.mirotix_orange));

				for (int i = 0; i < directionPoint.size(); i++) {
					rectLine.add(directionPoint.get(i));
				}
				googleMap.addPolyline(rectLine);
			}

		}
	}

}
