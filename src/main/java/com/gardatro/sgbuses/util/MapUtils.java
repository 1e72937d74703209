package com.gardatro.sgbuses.util;

import com.gardatro.sgbuses.model.Stop;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

public class MapUtils {

    /**
     * Sets the map's controls. The camera is the screens' own: the Map tab keeps the world view
     * until the last known location moves it.
     */
    public static void initGoogleMap(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Hands the map's camera-idle, marker-click and info-window-click events to the cluster
     * manager, and the info windows to its marker collections' adapters.
     */
    public static void initClusterManager(GoogleMap googleMap, ClusterManager<Stop> clusterManager) {
        // The map keeps one listener per event. Setting any of these again elsewhere takes the
        // event from the cluster manager, and its markers stop regrouping or answering clicks.
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
    }
}
