// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a move the
// stand-in GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        /** width and height of the map in px; tile is the world's width in px at zoom 0. */
        CameraPosition to(CameraPosition current, int width, int height, double tile);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
