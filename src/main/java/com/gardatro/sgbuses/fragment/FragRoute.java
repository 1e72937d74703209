package com.gardatro.sgbuses.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.gardatro.lib.log.L;
import com.gardatro.lib.utils.CocoUtils;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.util.AppConstants;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.util.MapUtils;
import com.gardatro.sgbuses.util.ViewUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Shows the one or two directions of a bus service on a map, with its stops clustered and listed
 * in an end-side drawer. The bus comes in the arguments under "BUNDLE_BUS".
 */
public class FragRoute extends Fragment {

    private static final String TAG = "FragRoute";
    private Bus bus;
    private Drawable busStopDrawable;

    private MapView mapView;
    private GoogleMap googleMap;
    private LatLngBounds route1Bounds;
    private List<PolylineOptions> polylineOptionsList1;
    private LatLngBounds route2Bounds;
    private List<PolylineOptions> polylineOptionsList2;
    /**
     * True when a direction's first and last stops are equal, so only one combined start/end
     * marker is drawn.
     */
    private boolean isRoute1Loop, isRoute2Loop;
    private List<Stop> allStops;
    /**
     * Intermediate stops only. The first and last stops are moved out into the start and end
     * fields after parsing.
     */
    private List<Stop> route1Stops;
    private Stop route1StartStop;
    private Stop route1EndStop;
    private List<Stop> route2Stops;
    private Stop route2StartStop;
    private Stop route2EndStop;
    private ClusterManager<Stop> clusterManager;

    /**
     * Polylines and fixed start/end markers currently on the map, kept so that switching direction
     * can remove them. Stops in between are held by the cluster manager instead.
     */
    private List<Polyline> mPolylines;
    private List<Marker> mMarkers;

    private TextView loadingTv;
    private DrawerLayout drawerLayout;
    private RadioGroup topRg;
    private RadioButton route1Rb;
    private RadioButton route2Rb;

    private ArrayAdapter<Stop> stopAdapter;
    /**
     * Set by the first route shown and cleared in onDestroyView. Because of this the camera is
     * fitted once per view, and switching direction keeps the user's current view.
     */
    private CameraUpdate cameraUpdate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        bus = (Bus) extras.getSerializable(AppConstants.BUNDLE_BUS);

        // These lists are filled by ParseRouteTask on a background thread, so they must exist
        // before the map callback starts that task.
        polylineOptionsList1 = new ArrayList<>();
        polylineOptionsList2 = new ArrayList<>();
        allStops = new ArrayList<>();
        route1Stops = new ArrayList<>();
        route2Stops = new ArrayList<>();
        mPolylines = new ArrayList<>();
        mMarkers = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_route, container, false);

        busStopDrawable = getResources().getDrawable(R.drawable.bus_stop);
        drawerLayout = view.findViewById(R.id.route_dl);
        ListView stopListView = view.findViewById(R.id.stop_lv);
        stopAdapter = new ArrayAdapter<Stop>(getActivity(), android.R.layout.simple_list_item_2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final LinearLayout retView;
                // Each row wraps the two-line platform layout in a LinearLayout, so recycled views
                // are cast back to LinearLayout.
                if (convertView == null) {
                    retView = new LinearLayout(getContext());
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi.inflate(android.R.layout.simple_list_item_2, retView, true);
                } else {
                    retView = (LinearLayout) convertView;
                }

                final Stop stop = getItem(position);
                // A direction with no stops leaves null start and end entries in the adapter.
                // Those rows stay blank.
                if (stop != null) {
                    TextView textView = retView.findViewById(android.R.id.text1);
                    textView.setText(stop.getName());

                    textView = retView.findViewById(android.R.id.text2);
                    textView.setText(stop.getNo());
                }

                return retView;
            }
        };
        stopListView.setAdapter(stopAdapter);
        stopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Stop stop = stopAdapter.getItem(position);
                if (stop != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stop.getLat(), stop.getLng()), 15), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // Start and end markers are not cluster items, so the fixed markers
                            // are searched first. Markers are matched on their snippet, which
                            // holds the stop number.
                            if (clusterManager.getMarkerCollection() != null && clusterManager.getMarkerCollection().getMarkers() != null) {
                                boolean showed = false;
                                for (Marker marker : mMarkers) {
                                    if (stop.getNo().equals(marker.getSnippet())) {
                                        marker.showInfoWindow();
                                        showed = true;
                                    }
                                }
                                // A stop inside a cluster has no marker until the animation ends
                                // and the clusters are drawn at the new zoom. If it is still
                                // clustered, no info window opens.
                                if (!showed) {
                                    for (Marker marker : clusterManager.getMarkerCollection().getMarkers()) {
                                        if (stop.getNo().equals(marker.getSnippet())) {
                                            marker.showInfoWindow();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        loadingTv = view.findViewById(R.id.loading_tv);
        topRg = view.findViewById(R.id.top_rg);
        route1Rb = view.findViewById(R.id.route1_rb);
        route2Rb = view.findViewById(R.id.route2_rb);
        topRg.setVisibility(View.GONE);
        topRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showRoute();
            }
        });

        mapView = view.findViewById(R.id.map);

        // MapView state is nested in its own bundle under "mapViewSaveState", written in
        // onSaveInstanceState.
        Bundle mapViewSaveState = null;
        if (savedInstanceState != null) {
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }
        // MapView needs its lifecycle forwarded by hand. onResume, onPause and onLowMemory below
        // follow the same rule.
        mapView.onCreate(mapViewSaveState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                L.d(TAG, "onMapReady()");
                googleMap = mMap;
                initGoogleMap();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Starts as a copy of outState, so the nested bundle also carries the fragment's entries.
        Bundle mapViewSaveState = new Bundle(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(mapViewSaveState);
        }
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoContents(Marker marker) {
            // Stop lookup uses allStops, which still includes each direction's start and end, so
            // their markers resolve too.
            Stop stop = AppUtils.findStopById(marker.getSnippet(), allStops);
            String busNo = bus != null ? bus.getNo() : "";
            return ViewUtils.renderStopMarkerContent(getActivity(), stop, busNo);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    };

    /**
     * Runs only once the map is ready. The route parsing is started from here, so it never begins
     * before googleMap is set.
     */
    private void initGoogleMap() {
        MapUtils.initGoogleMap(googleMap);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppConstants.DEFAULT_LAT, AppConstants.DEFAULT_LNG), AppConstants.DEFAULT_ZOOM_LEVEL));

        if (getActivity() != null) {
            //setup cluster manager
            clusterManager = new ClusterManager<>(getActivity(), googleMap);
            MapUtils.initClusterManager(googleMap, clusterManager);
            clusterManager.setRenderer(new DefaultClusterRenderer<Stop>(getActivity(), googleMap, clusterManager) {
                @Override
                protected void onBeforeClusterItemRendered(Stop stop, MarkerOptions markerOptions) {
                    ViewUtils.renderStopMarker(getActivity(), markerOptions, stop, busStopDrawable);
                }
            });
            clusterManager.getMarkerCollection().setOnInfoWindowAdapter(infoWindowAdapter);
            clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Stop>() {
                @Override
                public void onClusterItemInfoWindowClick(Stop stop) {
                    ((MainActivity) getActivity()).showStopFrag(stop);
                }
            });

            // The cluster marker collection and the plain map each get the same adapter. Clustered
            // stops go through the first, and start/end markers through the second.
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Stop stop = AppUtils.findStopById(marker.getSnippet(), allStops);
                    ((MainActivity) getActivity()).showStopFrag(stop);
                }
            });

            // The task holds the fragment weakly, so a finished or destroyed fragment is not kept
            // alive by the background work.
            new ParseRouteTask(this).execute();
        }
    }

    /**
     * Fixed markers are tracked in mMarkers so that showRoute can remove them. Null stops are
     * skipped, such as a missing start or end.
     */
    private void addStopMarker(Stop stop, Drawable drawable) {
        if (getActivity() == null || stop == null) {
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        ViewUtils.renderStopMarker(getActivity(), markerOptions, stop, drawable);
        Marker marker = googleMap.addMarker(markerOptions);
        mMarkers.add(marker);
    }

    public void toggleDrawer() {
        if (drawerLayout != null) {
            if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.openDrawer(Gravity.END);
            } else {
                drawerLayout.closeDrawers();
            }
        }
    }

    public boolean isDrawerOpen() {
        if (drawerLayout != null) {
            return drawerLayout.isDrawerOpen(Gravity.END);
        } else {
            return false;
        }
    }

    /**
     * Clears everything on the map and in the list before drawing the checked direction, so
     * calling it several times in a row is harmless. Both the radio listener and onPostExecute
     * call it.
     */
    private void showRoute() {
        // Does nothing until the map callback has built the cluster manager, or after onDestroy
        // has nulled the lists.
        if (clusterManager != null && mPolylines != null) {
            if (route1StartStop != null && route1EndStop != null) {
                route1Rb.setText(route1StartStop.getName() + " - " + route1EndStop.getName());
            }
            if (route2StartStop != null && route2EndStop != null) {
                route2Rb.setText(route2StartStop.getName() + " - " + route2EndStop.getName());
            }

            stopAdapter.clear();
            for (Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();
            for (Marker marker : mMarkers) {
                marker.remove();
            }
            mMarkers.clear();
            clusterManager.clearItems();
            clusterManager.cluster();
            // When route 1 is not checked, route 2 is drawn. This includes the state where neither
            // button is checked.
            if (route1Rb.isChecked()) {
                showRoute(route1Bounds, polylineOptionsList1, route1Stops, route1StartStop, route1EndStop, isRoute1Loop);
            } else {
                showRoute(route2Bounds, polylineOptionsList2, route2Stops, route2StartStop, route2EndStop, isRoute2Loop);
            }
        }
    }

    private void showRoute(LatLngBounds latLngBounds, List<PolylineOptions> polylineOptionsList, List<Stop> stops, Stop startStop, Stop endStop, boolean isLoop) {
        L.d(TAG, "showRoute()");
        // A direction never parsed, or parsed after a view rebuild, has null bounds and draws
        // nothing.
        if (latLngBounds == null || stops == null) {
            return;
        }

        // List order is start stop, then intermediate stops, then end stop.
        stopAdapter.add(startStop);
        stopAdapter.addAll(stops);
        stopAdapter.add(endStop);
        stopAdapter.notifyDataSetChanged();

        for (PolylineOptions polylineOptions : polylineOptionsList) {
            if (polylineOptions != null) {
                Polyline polyline = googleMap.addPolyline(polylineOptions);
                mPolylines.add(polyline);
            }
        }
        clusterManager.addItems(stops);
        clusterManager.cluster();
        if (isLoop) {
            addStopMarker(startStop, getResources().getDrawable(R.drawable.route_start_end));
        } else {
            addStopMarker(startStop, getResources().getDrawable(R.drawable.route1_a));
            addStopMarker(endStop, getResources().getDrawable(R.drawable.route1_b));
        }
        // The second argument of newLatLngBounds is padding in pixels, taken here from the
        // truncated zoom. At the initial zoom of 11 the padding is 12, otherwise it equals the
        // zoom. For example, zoom 14.7 gives 14.
        if (cameraUpdate == null) {
            int cameraZoom = (int) googleMap.getCameraPosition().zoom;
            L.d(TAG, "showRoute() cameraZoom:" + cameraZoom);
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, (cameraZoom == AppConstants.DEFAULT_ZOOM_LEVEL ? 12 : cameraZoom));
            googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onDestroyView() {
        L.d(TAG, "onDestroyView()");
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        // Route data is cleared with the view, so a rebuilt view needs the task to run again from
        // initGoogleMap.
        busStopDrawable = null;
        route1StartStop = null;
        route1EndStop = null;
        route2StartStop = null;
        route2EndStop = null;
        route1Bounds = null;
        route2Bounds = null;
        polylineOptionsList1.clear();
        polylineOptionsList2.clear();
        allStops.clear();
        route1Stops.clear();
        route2Stops.clear();
        mPolylines.clear();
        mMarkers.clear();
        cameraUpdate = null;
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        bus = null;
        polylineOptionsList1 = null;
        polylineOptionsList2 = null;
        allStops = null;
        route1Stops = null;
        route2Stops = null;
        mPolylines = null;
        mMarkers = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume Starts");
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause Starts");
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onLowMemory() {
        L.d(TAG, "onLowMemory Starts");
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
        L.d(TAG, "onLowMemory Ends");
    }

    private static class ParseRouteTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<FragRoute> fragRouteWr;

        ParseRouteTask(FragRoute fragRoute) {
            fragRouteWr = new WeakReference<>(fragRoute);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if (fragRouteWr.get() != null) {
                try {
                    File routeFolder = AppUtils.getInstance().getRoutesFolder();
                    // Uses only the first two buses returned for the number. The first becomes
                    // route 1 and the second becomes route 2. An empty result leaves result false,
                    // and the user sees the error toast.
                    List<Bus> buses = DbManager.getInstance().getBusesByNo(fragRouteWr.get().bus.getNo());
                    if (buses != null && buses.size() > 0) {
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        parseBusRoute(routeFolder, buses.get(0), fragRouteWr.get().polylineOptionsList1, builder, fragRouteWr.get().route1Stops, 0xa0ff0000);
                        fragRouteWr.get().route1Bounds = builder.build();
                        if (fragRouteWr.get().route1Stops.size() > 0) {
                            // allStops is filled before the start and end are removed, so it keeps
                            // every stop of both directions for info window lookups.
                            fragRouteWr.get().allStops.addAll(fragRouteWr.get().route1Stops);
                            fragRouteWr.get().route1StartStop = fragRouteWr.get().route1Stops.remove(0);
                            // With exactly one stop, the first removal empties the list and this
                            // removal at index -1 throws. The catch below then reports failure.
                            fragRouteWr.get().route1EndStop = fragRouteWr.get().route1Stops.remove(fragRouteWr.get().route1Stops.size() - 1);
                            fragRouteWr.get().isRoute1Loop = fragRouteWr.get().route1StartStop.equals(fragRouteWr.get().route1EndStop);
                        }
                        if (buses.size() > 1) {
                            LatLngBounds.Builder builder2 = LatLngBounds.builder();
                            parseBusRoute(routeFolder, buses.get(1), fragRouteWr.get().polylineOptionsList2, builder2, fragRouteWr.get().route2Stops, 0xa00000ff);
                            fragRouteWr.get().route2Bounds = builder2.build();
                            if (fragRouteWr.get().route2Stops.size() > 0) {
                                fragRouteWr.get().allStops.addAll(fragRouteWr.get().route2Stops);
                                fragRouteWr.get().route2StartStop = fragRouteWr.get().route2Stops.remove(0);
                                fragRouteWr.get().route2EndStop = fragRouteWr.get().route2Stops.remove(fragRouteWr.get().route2Stops.size() - 1);
                                fragRouteWr.get().isRoute2Loop = fragRouteWr.get().route2StartStop.equals(fragRouteWr.get().route2EndStop);
                            }
                        }
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            L.d(TAG, " onPostExecute starts.");
            // Skips UI work if the fragment was collected or detached while parsing.
            if (fragRouteWr.get() != null && fragRouteWr.get().getActivity() != null) {
                if (success) {
                    if (fragRouteWr.get().googleMap != null) {
                        fragRouteWr.get().topRg.setVisibility(View.VISIBLE);
                        // Route 2 is hidden when it has no polylines, even if route 2 stops were
                        // loaded.
                        if (fragRouteWr.get().polylineOptionsList2.size() == 0) {
                            fragRouteWr.get().route2Rb.setVisibility(View.GONE);
                        } else {
                            fragRouteWr.get().route2Rb.setVisibility(View.VISIBLE);
                        }
                        if (fragRouteWr.get().route1Rb != null && fragRouteWr.get().route2Rb != null) {
                            // Checking route 1 fires the change listener, which already calls
                            // showRoute. The explicit call below covers the case where route 1 was
                            // already checked.
                            fragRouteWr.get().route1Rb.setChecked(true);
                            fragRouteWr.get().route2Rb.setChecked(false);
                        }
                        fragRouteWr.get().showRoute();
                    }
                } else {
                    Toast.makeText(fragRouteWr.get().getActivity(), "Error to read data for this bus service.", Toast.LENGTH_SHORT).show();
                }
                if (fragRouteWr.get().loadingTv != null) {
                    fragRouteWr.get().loadingTv.setVisibility(View.GONE);
                }
            }
            L.d(TAG, " onPostExecute ends.");
        }

        /**
         * Fills polylineOptionsList with one polyline per inner JSON array, and grows builder with
         * every point kept. Stops for the direction are then appended to stopList. Throws if the
         * file is not valid JSON or the database returns null stops.
         */
        private void parseBusRoute(File routeFolder, Bus bus, List<PolylineOptions> polylineOptionsList, LatLngBounds.Builder builder, List<Stop> stopList, int lineColor) throws Exception {
            // The file name is built as "<busNo>-<direction>.json" inside the routes folder. For
            // example, bus 10 direction 2 gives "10-2.json".
            String filePath = routeFolder.getPath() + "/" + bus.getNo() + "-" + bus.getDirection() + ".json";
            File jsonFile = new File(filePath);
            if (jsonFile.exists()) {
                String jsonString = CocoUtils.readFile(jsonFile);
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray subJsonArray = jsonArray.getJSONArray(i);
                    // Empty inner arrays add no polyline.
                    if (subJsonArray != null && subJsonArray.length() > 0) {
                        PolylineOptions options = new PolylineOptions();
                        options.width(10);
                        options.color(lineColor);
                        for (int j = 0; j < subJsonArray.length(); j++) {
                            JSONArray childArray = subJsonArray.getJSONArray(j);
                            // Each point is stored as [lng, lat], so index 1 is latitude. Entries
                            // of any other length are skipped.
                            if (childArray.length() == 2) {
                                double lat = childArray.getDouble(1);
                                double lng = childArray.getDouble(0);
                                // A point with zero latitude or zero longitude is dropped. If
                                // every point is dropped, builder.build() throws in the caller.
                                if (lat != 0 && lng != 0) {
                                    LatLng latLng = new LatLng(lat, lng);
                                    builder.include(latLng);
                                    options.add(latLng);
                                }
                            }
                        }
                        polylineOptionsList.add(options);
                    }
                }
            } else {
                L.d(TAG, "jsonFile not exits. busNo:" + bus.getNo() + " direction:" + bus.getDirection());
                // Without a route file, the line is drawn as geodesic segments straight from stop
                // to stop, in database order.
                List<Stop> stops = DbManager.getInstance().getStopsByRoute(bus.getNo(), bus.getDirection());
                if (stops != null && stops.size() > 0) {
                    PolylineOptions options = new PolylineOptions();
                    options.width(10);
                    options.color(lineColor);
                    options.geodesic(true);

                    for (Stop stop : stops) {
                        if (stop.getLat() != 0 && stop.getLng() != 0) {
                            LatLng latLng = new LatLng(stop.getLat(), stop.getLng());
                            builder.include(latLng);
                            options.add(latLng);
                        }
                    }

                    polylineOptionsList.add(options);
                }
            }
            // Stops are always read from the database, whether or not a route file exists. The
            // fallback above queries it a second time.
            List<Stop> routeStops = DbManager.getInstance().getStopsByRoute(bus.getNo(), bus.getDirection());
            stopList.addAll(routeStops);
        }
    }
}
