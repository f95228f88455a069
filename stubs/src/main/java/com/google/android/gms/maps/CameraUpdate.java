// Stand-in for Google Maps' CameraUpdate: a camera move the stand-in map applies (see CameraUpdateFactory).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Positions are worked out here with Mercator maths, fitting bounds by the smaller axis zoom and
 * clamping zoom to fixed limits 2 and 21; the real map's limits depend on map type and place.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    /** A NaN zoom keeps the current one; bounds, when set, give target and zoom; a negative width means the map's size. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition from, View view) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, clamp(Float.isNaN(zoom) ? from.zoom : zoom));
        }
        int w = width;
        int h = height;
        if (w < 0) {
            w = view.getWidth();
            h = view.getHeight();
            if (w == 0 || h == 0) {
                throw new IllegalStateException("newLatLngBounds(bounds, padding): the map has no size yet");
            }
        }
        double west = Projection.x(bounds.southwest.longitude);
        double spanX = Projection.x(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1;
        }
        double top = Projection.y(bounds.northeast.latitude);
        double spanY = Projection.y(bounds.southwest.latitude) - top;
        float density = view.getResources().getDisplayMetrics().density;
        double base = Projection.worldSize(0, density);
        double zoomX = log2(Math.max(1, w - 2 * padding) / (base * spanX));
        double zoomY = log2(Math.max(1, h - 2 * padding) / (base * spanY));
        LatLng centre = new LatLng(Projection.latitude(top + spanY / 2), Projection.longitude(west + spanX / 2));
        return CameraPosition.fromLatLngZoom(centre, clamp((float) Math.min(zoomX, zoomY)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
