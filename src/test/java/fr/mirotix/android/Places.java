package fr.mirotix.android;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The platform geocoder for tests (Robolectric leaves the synchronous name lookup unanswered): a street per
 * latitude; a typed name is found as typed, one with "Inconnue" is unknown.
 */
@Implements(Geocoder.class)
public class Places {
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        return Collections.singletonList(address(String.format(Locale.ROOT, "%.3f Rue Nord", lat), lat, lng));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        return name.contains("Inconnue") ? Collections.emptyList() : Collections.singletonList(address(name, 40.49, 20.01));
    }

    private static Address address(String line, double lat, double lng) {
        Address a = new Address(Locale.FRANCE);
        a.setAddressLine(0, line);
        a.setPostalCode("20000");
        a.setLocality("Lezhe");
        a.setCountryName("Albanie");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }
}
