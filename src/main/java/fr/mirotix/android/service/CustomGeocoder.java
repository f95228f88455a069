/*
 * Runs a geocoder lookup either in reverse, by coordinates, or forward, by text, and asks for at
 * most one result. Both paths share toMarker, which copies the result's city, country, first
 * address line and postal code into a Marker of type "position". I/O failures are printed and
 * return null, the same as an empty result.
 */
package fr.mirotix.android.service;

import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Location;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Position;

import java.io.IOException;
import java.util.List;

/**
 * Turns a position or a typed address into a "position" Marker with the first address the
 * geocoder finds. Both lookups block the calling thread and return null when nothing is found.
 */
public class CustomGeocoder {

    public static Marker transformToMarker(LatLng latLng, Geocoder geocoder) {
        try {
            // The marker keeps the given coordinates, not those of the address found, so it sits
            // exactly where the caller pointed.
            List<android.location.Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            return toMarker(addresses.get(0), latLng.latitude, latLng.longitude);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Marker transformToMarker(String address, Geocoder geocoder) {
        try {
            List<android.location.Address> addresses = geocoder.getFromLocationName(address, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            android.location.Address result = addresses.get(0);
            // Here the coordinates come from the result, since the typed text carries none.
            return toMarker(result, result.getLatitude(), result.getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Marker toMarker(android.location.Address result, double latitude, double longitude) {
        Marker marker = new Marker();
        marker.type = "position";
        marker.location = new Location();
        marker.location.address = new Address();
        marker.location.address.city = result.getLocality();
        marker.location.address.country = result.getCountryName();
        marker.location.address.street = result.getMaxAddressLineIndex() >= 0 ? result.getAddressLine(0) : "";
        marker.location.address.zipCode = result.getPostalCode();
        marker.location.position = new Position();
        marker.location.position.latitude = latitude;
        marker.location.position.longitude = longitude;
        return marker;
    }
}
