// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline. Only the
// stand-in GoogleMap makes polylines; it overrides remove with its own.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final List<LatLng> points;
    private final int color;

    protected Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
    }
}
