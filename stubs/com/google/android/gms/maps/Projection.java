// Stand-in for Google Play services' com.google.android.gms.maps.Projection: the visible region
// worked out in Web Mercator from the camera and the map's size (bearing and tilt ignored).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    final CameraPosition camera;
    final int width;
    final int height;
    /** The world's width in px at zoom 0 (256 dp). */
    final double tile;

    Projection(CameraPosition camera, int width, int height, double tile) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.tile = tile;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = tile * Math.pow(2, camera.zoom);
        double cx = x(camera.target.longitude);
        double cy = y(camera.target.latitude);
        double hw = width / 2.0 / scale;
        double hh = height / 2.0 / scale;
        double west = -180;
        double east = 179.999999;
        if (hw < 0.5) {
            west = (cx - hw) * 360 - 180;
            east = (cx + hw) * 360 - 180;
        }
        double north = lat(cy - hh);
        double south = lat(cy + hh);
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** Longitude to world x in [0, 1). */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude to world y in [0, 1], 0 at the north. */
    static double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
