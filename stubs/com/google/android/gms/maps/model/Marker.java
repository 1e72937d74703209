// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker. Only the stand-in
// GoogleMap makes markers; it overrides remove and the info-window methods with its own.
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;
    private boolean visible = true;

    protected Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
    }

    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public boolean isInfoWindowShown() {
        return false;
    }
}
