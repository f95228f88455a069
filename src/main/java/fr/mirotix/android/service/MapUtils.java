package fr.mirotix.android.service;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Distances between map points, in kilometres.
 */
public class MapUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Great-circle distance in kilometres (haversine formula).
     */
    public static double distance(LatLng from, LatLng to) {
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Metres under 1 km ("850 m"), otherwise kilometres with one decimal ("2,3 km").
     */
    public static String displayDistance(double distanceKm) {
        if (distanceKm < 1) {
            return Math.round(distanceKm * 1000) + " m";
        }
        return String.format(Locale.FRANCE, "%.1f km", distanceKm);
    }
}
