// Stand-in for Google Maps' VisibleRegion: the top-left corner of what the stand-in map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng farLeft;

    public VisibleRegion(LatLng farLeft) {
        this.farLeft = farLeft;
    }
}
