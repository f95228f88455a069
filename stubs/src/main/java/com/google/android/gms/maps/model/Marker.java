// Stand-in for Google Maps' Marker: a marker the stand-in map holds (made by GoogleMap.addMarker).
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("Marker position not set");
        }
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The stand-in draws no icons, so none is kept. */
    public void setIcon(BitmapDescriptor icon) {
    }
}
