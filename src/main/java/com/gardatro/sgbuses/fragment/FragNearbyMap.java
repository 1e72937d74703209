package com.gardatro.sgbuses.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.util.AppConstants;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.util.MapUtils;
import com.gardatro.sgbuses.util.ViewUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Map of bus stops around the camera centre, grouped into clusters. It also has a toolbar search
 * that geocodes a place name within the Singapore bounds and drops a marker there.
 */
public class FragNearbyMap extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG                 = "FragNearbyMap";

    //geocoder search bounds
    private static final double LOWER_LEFT_LAT      = 1.1496;
    private static final double LOWER_LEFT_LNG      = 103.5940;

    private static final double UPPER_RIGHT_LAT     = 1.4784;
    private static final double UPPER_RIGHT_LNG     = 104.0945;

    private GoogleMap googleMap;
    private MapView mapView;
    private ProgressDialog busyPb;
    private List<Stop> allStops;
    private SearchView searchView;
    private CameraPosition cameraPosition;
    private ClusterManager<Stop> clusterManager;
    private Marker searchMarker;

    private Drawable busStopDrawable;
    private FusedLocationProviderClient mFusedLocationClient;
    private Geocoder geocoder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        L.d(TAG, "onCreate Starts");
        allStops                = new ArrayList<>();
        geocoder                = new Geocoder(getContext());
        mFusedLocationClient    = LocationServices.getFusedLocationProviderClient(getActivity());

        // The map library is initialised here, before the MapView is created in onCreateView.
        MapsInitializer.initialize(getActivity());

        L.d(TAG, "onCreate Ends");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.d(TAG, "onCreateView Starts");
        busStopDrawable         = getResources().getDrawable(R.drawable.bus_stop);

        View rootV              = inflater.inflate(R.layout.frag_nearby_map, container, false);
        mapView                 = rootV.findViewById(R.id.map);
        // The MapView must receive the fragment's lifecycle calls by hand. The saved state is
        // passed in here, and onStart, onResume, onPause, onStop, onSaveInstanceState,
        // onLowMemory and onDestroyView forward the rest.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap   = gMap;
                if (googleMap != null) {
                    MapUtils.initGoogleMap(googleMap);
                    // Called once the map exists, so the fused location result has a map to move.
                    updateCameraPosition();

                    clusterManager = new ClusterManager<>(getActivity(), googleMap);
                    MapUtils.initClusterManager(googleMap, clusterManager);

                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // The latest camera position is stored so updateCameraPosition can
                            // restore it when the view is rebuilt.
                            cameraPosition      = gMap.getCameraPosition();
                            List<Stop> stopList =  DbManager.getInstance().searchStops(cameraPosition.target.latitude, cameraPosition.target.longitude);
                            L.d(TAG, "onCameraIdle() no. of stops:"+stopList.size());
                            // Cluster items are replaced on every idle, not merged. allStops
                            // mirrors the same list so the info window can turn a marker snippet
                            // back into a Stop.
                            if(clusterManager!=null && allStops!=null){
                                clusterManager.clearItems();

                                //for caching purpose
                                allStops.clear();

                                clusterManager.addItems(stopList);

                                //for caching purpose
                                allStops.addAll(stopList);

                                clusterManager.cluster();
                            }

                            L.d(TAG, "onCameraIdle() level:"+cameraPosition.zoom);
                            // An empty result at zoom 2, the world view, drops the saved position.
                            // The next location fix then recenters the map instead of restoring
                            // that view.
                            if (stopList.size() == 0 && cameraPosition.zoom == 2.0F){
                                cameraPosition = null;
                            }
                        }
                    });

                    // Set after the idle listener is registered. Clustering only starts on the
                    // first idle, so markers are still drawn with this renderer.
                    clusterManager.setRenderer(new DefaultClusterRenderer<Stop>(getActivity(), googleMap, clusterManager) {
                        @Override
                        protected void onBeforeClusterItemRendered(Stop item, MarkerOptions markerOptions) {
                            ViewUtils.renderStopMarker(getActivity(), markerOptions, item, busStopDrawable);
                        }
                    });

                    clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Stop>() {
                        @Override
                        public boolean onClusterItemClick(Stop stop) {
                            CameraPosition cameraPosition = gMap.getCameraPosition();
                            L.d(TAG,"onClusterItemClick() zoom:"+cameraPosition.zoom);
                            // Tapping a stop below zoom 16 jumps in to zoom 16 around it.
                            // Returning false keeps the default behaviour of opening the info
                            // window.
                            if(cameraPosition.zoom < 16.0F){
                                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(stop.getLat(), stop.getLng()), 16.0F));
                            }
                            return false;
                        }
                    });
                    clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Returning null keeps the default window frame, and only the contents
                            // come from getInfoContents.
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            // The snippet holds the stop id. The lookup only searches the stops
                            // loaded on the last camera idle.
                            Stop stop = AppUtils.findStopById(marker.getSnippet(), allStops);
                            return ViewUtils.renderStopMarkerContent(getActivity(), stop, "null");
                        }
                    });
                    clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Stop>() {
                        @Override
                        public void onClusterItemInfoWindowClick(Stop stop) {
                            ((MainActivity)getActivity()).showStopFrag(stop);
                        }
                    });
                }
            }
        });

        L.d(TAG, "onCreateView Ends");
        return rootV;
    }

    private void handleSearchResult(Address address) {
        if(googleMap!=null){
            if(address != null){
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(address.getLatitude(), address.getLongitude()), 16.0F));
                updateSearchMarker(address);
            }else {
                Toast.makeText(getContext(),"No result found from Google Map", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only one search marker is kept, and the previous one is removed first.
     */
    private void updateSearchMarker(Address address){
        if(address!=null && googleMap!=null){
            if(searchMarker!=null){
                searchMarker.remove();
            }
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng( address.getLatitude(), address.getLongitude()));
            searchMarker = googleMap.addMarker(markerOptions);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        L.d(TAG,"onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView              = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(query != null){
            if(searchView != null){
                searchView.clearFocus();
            }
            // The geocoder lookup blocks, so it runs off the main thread. The task holds this
            // fragment only weakly.
            new SearchTask(FragNearbyMap.this).execute(geocoder, query);
        }

        // Returning true marks the submit as handled, so the SearchView does not run its default
        // action.
        return true;
    }

    public void showBusyPb() {
        // One dialog is reused across searches. It cannot be cancelled, so it stays until
        // onPostExecute hides it or the view is destroyed.
        if(busyPb == null){
            busyPb = new ProgressDialog(getContext());
        }
        busyPb.setMessage("Searching ...");
        busyPb.setCanceledOnTouchOutside(false);
        busyPb.setCancelable(false);
        busyPb.show();
    }

    public void hideBusyPb() {
        if(busyPb!=null && busyPb.isShowing()){
            busyPb.hide();
        }
    }

    @Override
    public void onDestroyView() {
        L.d(TAG, "onDestroyView Starts");

        // Cached stops and map items are cleared with the view. allStops itself stays non-null
        // until onDestroy, because a recreated view uses it again.
        allStops.clear();

        busStopDrawable = null;

        if(busyPb!=null){
            busyPb.dismiss();
            busyPb = null;
        }

        if(clusterManager!=null){
            clusterManager.clearItems();
        }
        if(googleMap!=null){
            googleMap.clear();
            googleMap   = null;
        }

        if(mapView!=null){
            // Fields are nulled after the map is destroyed, so later callbacks see null and skip
            // their work.
            mapView.onDestroy();
            mapView = null;
        }

        super.onDestroyView();
        L.d(TAG, "onDestroyView Ends");
    }

    @Override
    public void onDestroy(){
        L.d(TAG,"onDestroy()");

        geocoder                = null;
        allStops                = null;
        mFusedLocationClient    = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume Starts");
        if (mapView!=null) {
            // The map is resumed before the fragment's own resume, and paused after the fragment's
            // own pause.
            mapView.onResume();
        }
        super.onResume();
        L.d(TAG, "onResume Ends");
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause Starts");
        super.onPause();
        if (mapView!=null) {
            mapView.onPause();
        }
        L.d(TAG, "onPause Ends");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView!=null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView!=null) {
            mapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView!=null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        L.d(TAG, "onLowMemory Starts");
        super.onLowMemory();
        if (mapView!=null) {
            mapView.onLowMemory();
        }
        L.d(TAG, "onLowMemory Ends");
    }

    private void updateCameraPosition(){
        if(getActivity()==null){return;}

        // The camera is only moved when at least one of fine or coarse location is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // without location permission the camera is left unchanged
            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        L.d(TAG, "mFusedLocationClient onSuccess.");
                        if (googleMap != null) {
                            CameraUpdate camUpdate;
                            // Order of preference: the saved camera position, then the last known
                            // fix at zoom 14, then a fixed central point at zoom 11.
                            if(cameraPosition!=null){
                                L.d(TAG, "cameraPosition!=null");
                                camUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            }else if(location != null){
                                L.d(TAG, "location lat:"+location.getLatitude()+
                                        " lng:"+location.getLongitude());
                                camUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        location.getLatitude(), location.getLongitude()), 14.0F);
                            }else {
                                L.d(TAG, "default location");
                                camUpdate = CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(AppConstants.DEFAULT_LAT, AppConstants.DEFAULT_LNG),
                                        AppConstants.DEFAULT_ZOOM_LEVEL);
                            }
                            googleMap.moveCamera(camUpdate);
                        }
                    }
                })
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        L.d(TAG, "mFusedLocationClient onFailure.");
                    }
                });
    }

    private static class SearchTask extends AsyncTask<Object, String, Address> {

        private WeakReference<FragNearbyMap> fragMapWr;

        SearchTask(FragNearbyMap fragMap){
            this.fragMapWr = new WeakReference<>(fragMap);
        }

        @Override
        protected void onPreExecute() {
            if(fragMapWr.get()!=null){
                fragMapWr.get().showBusyPb();
            }
        }
        /**
         * Expects exactly two arguments, a Geocoder then the query. Any other count gives a null
         * result, which is reported as no match.
         */
        @Override
        protected Address doInBackground(Object... params) {
            Address addr = null;
            if(params!=null && params.length == 2){
                Geocoder geocoder   = (Geocoder)params[0];
                String query        = (String)params[1];
                try {
                    // ", Singapore" is added to the query to bias the text match, and at most one
                    // result is requested.
                    List<Address> addressList =  geocoder.getFromLocationName(query + ", Singapore", 1,
                            LOWER_LEFT_LAT, LOWER_LEFT_LNG, UPPER_RIGHT_LAT, UPPER_RIGHT_LNG);
                    L.d(TAG, "addressList:"+addressList);
                    if(addressList!=null && addressList.size() > 0 && addressList.get(0)!=null){
                        // Get the first and most relevant address
                        addr =  addressList.get(0);
                        L.d(TAG, "address:"+addr.toString());
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            return addr;
        }

        @Override
        protected void onPostExecute(Address addr) {
            // Skipped if the fragment has been collected, so the dialog and map of a fragment that
            // is gone are never touched.
            if(fragMapWr.get()!=null){
                fragMapWr.get().hideBusyPb();
                fragMapWr.get().handleSearchResult(addr);
            }
        }
    }
}
