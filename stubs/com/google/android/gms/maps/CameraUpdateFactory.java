// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h, tile) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate((c, w, h, tile) -> cameraPosition);
    }

    /** Centres the bounds and takes the largest zoom that fits them inside the padded map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Never throws on a map that is not laid out, unlike the real one. GoogleMap falls back to
        // the display size.
        return new CameraUpdate((c, w, h, tile) -> {
            double x0 = Projection.x(bounds.southwest.longitude);
            double dx = Projection.x(bounds.northeast.longitude) - x0;
            if (dx < 0) {
                dx += 1;
            }
            double yn = Projection.y(bounds.northeast.latitude);
            double ys = Projection.y(bounds.southwest.latitude);
            double zoomX = Math.log(Math.max(1, w - 2 * padding) / (tile * dx)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, h - 2 * padding) / (tile * (ys - yn))) / Math.log(2);
            LatLng target = new LatLng(Projection.lat((yn + ys) / 2), (x0 + dx / 2) * 360 - 180);
            return new CameraPosition(target, (float) Math.min(zoomX, zoomY), 0, 0);
        });
    }
}
