/*
 * Third step ("3/4") of the ride flow, while the driver heads to the drop-off. It uses the map,
 * labels, buttons, order, loader and auth values inherited from DriverOrderWorkflowActivity: it
 * relabels them, hides the chat button and, once the map has loaded, draws a driving route from
 * the current position to the destination. The route is redrawn every time the device position
 * changes, using a background AsyncTask that fetches directions through GMapV2GetRouteDirection
 * and draws them in onPostExecute. The main button marks the order "arrived" on the server and
 * moves on to the arrival screen with the same order.
 */
package fr.mirotix.android;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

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

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DriverOrderRunningActivity extends DriverOrderWorkflowActivity {


    /**
     * Set on the main thread before each task starts and read by that task in doInBackground.
     */
    private LatLng fromPosition;
    private LatLng toPosition;
    private GMapV2GetRouteDirection v2GetRouteDirection;
    /**
     * Written in doInBackground and read back in onPostExecute to extract the route points.
     */
    private Document document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarTitle.setText("3/4 COURSE EN COURS");

        departureImage.setImageDrawable(getResources().getDrawable(R.drawable.bulle_etat_effectue));
        arrivalImage.setImageDrawable(getResources().getDrawable(R.drawable.bulle_etat_en_cours));

        availableLabel.setText("ARRIVÉ À DESTINATION");
        unavailableLabel.setText("ANNULER LA COURSE");

        chatButton.setVisibility(View.GONE);

        // Both the first route and the location listener wait until the map has loaded, so no
        // route is requested before the map can show it.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                updateArrivalRoad();
                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        // Each position change starts a new directions request, and each finished
                        // task clears the map and draws its own route.
                        updateArrivalRoad();
                    }
                });
            }
        });
    }

    private void updateArrivalRoad() {
        // Without a destination, no route is fetched and the camera is not moved.
        if (order.finish != null) {
            location = getLocation();
            // A fresh helper each call, used by the task started below.
            v2GetRouteDirection = new GMapV2GetRouteDirection();
            fromPosition = new LatLng(location.getLatitude(), location.getLongitude());
            toPosition = new LatLng(order.finish.location.position.latitude, order.finish.location.position.longitude);
            GetRouteTask getRoute = new GetRouteTask();
            // execute() runs the download off the main thread; the camera is centred on the two
            // points below without waiting for the route.
            getRoute.execute();

            List<LatLng> markersToShow = new ArrayList<>();
            markersToShow.add(fromPosition);
            markersToShow.add(toPosition);

            centerIncidentRouteOnMap(markersToShow);

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        availableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.show();
                availableClickColorsChanges();

                JSONParams params = new JSONParams();
                // The status is the only field set in the update body.
                params.status = "arrived";

                MirotixWebServices.getInstance().updateOrder(authLogin, authToken, order.key, params,
                        new retrofit.Callback<ErrorResponse>() {
                    @Override
                    public void success(ErrorResponse errorResponse, Response response) {
                        loader.dismiss();
                        Intent confirmIntent = new Intent(DriverOrderRunningActivity.this, DriverOrderArrivedActivity.class);
                        // The same order object is passed on without a refetch; the arrival screen
                        // fetches it again when its button is tapped.
                        confirmIntent.putExtra("order", order);
                        startActivity(confirmIntent);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        // The screen stays open on failure, so the driver can tap again.
                        WebServiceErrorHandler.handleFailure(error, DriverOrderRunningActivity.this, getLayoutInflater());
                    }
                });
            }
        });

    }

    /**
     * Takes no arguments (execute() is called with none); the two positions come from the outer
     * fields.
     */
    private class GetRouteTask extends AsyncTask<String, Void, String> {

        /**
         * Read by onPostExecute in place of its result argument.
         */
        String response = "";
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // getDocument blocks on the network, which is why it runs here and not on the main
            // thread; "driving" selects the travel mode.
            document = v2GetRouteDirection.getDocument(fromPosition, toPosition, "driving");
            response = "Success";
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing first removes the previous route and marker, so repeated redraws on
            // position changes do not stack up.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(order.finish.location.position.latitude, order.finish.location.position.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.picto_adresse_client)));
            if(response.equalsIgnoreCase("Success")){
                ArrayList<LatLng> directionPoint = v2GetRouteDirection.getDirection(document);
                // A 10-pixel-wide line in the app's orange.
                PolylineOptions rectLine = new PolylineOptions().width(10).color(
                        getResources().getColor(R.color.mirotix_orange));

                // Points are added in order, so the polyline follows the route from start to
                // destination.
                for(int i = 0 ; i < directionPoint.size() ; i++) {
                    rectLine.add(directionPoint.get(i));
                }
                googleMap.addPolyline(rectLine);
            }

        }
    }
}
