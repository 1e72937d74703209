// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: keeps the markers,
// polylines, camera, listeners and info window a real map would, without drawing anything.
// Camera-idle listeners and CancelableCallbacks run posted on the main looper, as on the real map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoView;
    private final Runnable idle = () -> {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The map's size is its MapView's, or the display's while the view is not laid out. */
    public Projection getProjection() {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        int w = view.getWidth();
        int h = view.getHeight();
        if (w == 0 || h == 0) {
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new Projection(camera, w, h, 256 * dm.density);
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Jumps to the new camera; then onFinish, then one camera-idle call for the latest change. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        Projection p = getProjection();
        CameraPosition c = update.move.to(camera, p.width, p.height, p.tile);
        camera = new CameraPosition(c.target, Math.max(2f, Math.min(21f, c.zoom)), c.tilt, c.bearing);
        // onCancel is never called here. The real map calls it when a new move interrupts an
        // animation.
        if (callback != null) {
            handler.post(callback::onFinish);
        }
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void remove() {
                markers.remove(this);
                hideInfoWindow();
            }

            @Override
            public void showInfoWindow() {
                View v = null;
                if (infoWindowAdapter != null) {
                    v = infoWindowAdapter.getInfoWindow(this);
                    if (v == null) {
                        v = infoWindowAdapter.getInfoContents(this);
                    }
                }
                infoMarker = this;
                infoView = v;
            }

            @Override
            public void hideInfoWindow() {
                if (infoMarker == this) {
                    infoMarker = null;
                    infoView = null;
                }
            }

            @Override
            public boolean isInfoWindowShown() {
                return infoMarker == this;
            }
        };
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options) {
            @Override
            public void remove() {
                polylines.remove(this);
            }
        };
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoMarker = null;
        infoView = null;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // The host's part, not in the real API: a run acts as the user on the map through these.

    /**
     * A tap on the marker: calls the marker-click listener; when that returns false or there is
     * none, shows the marker's info window. Returns what the listener returned.
     */
    public boolean clickMarker(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        // The real map's default also moves the camera to the marker. This one doesn't.
        if (!consumed) {
            marker.showInfoWindow();
        }
        return consumed;
    }

    /** A tap on the marker's info window: calls the info-window-click listener. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The markers on the map now. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The polylines on the map now. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** The view the last shown info window holds, or null when none is shown. */
    public View getInfoWindowView() {
        return infoView;
    }
}
