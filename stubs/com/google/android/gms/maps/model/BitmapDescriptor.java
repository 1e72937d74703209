// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: the
// stand-in map draws nothing, so it holds no image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
