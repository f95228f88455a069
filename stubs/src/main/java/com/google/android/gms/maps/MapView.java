// Stand-in for Google Maps' MapView: a plain view holding a stand-in GoogleMap; it draws no tiles, only a background.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xffe8e4d8);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
    }

    /** Nothing to start: the stand-in renders nothing. */
    public void onResume() {
    }

    /** Nothing to stop: the stand-in renders nothing. */
    public void onPause() {
    }

    /** Nothing to release: the stand-in renders nothing. */
    public void onDestroy() {
    }

    /** Nothing to free: the stand-in renders nothing. */
    public void onLowMemory() {
    }

    /** The map, or null before onCreate. */
    public GoogleMap getMap() {
        return map;
    }
}
