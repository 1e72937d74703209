// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: the stand-in map
// draws no controls, so the settings are accepted and ignored.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
