package com.gardatro.sgbuses.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gardatro.lib.log.L;
import com.gardatro.lib.utils.CocoUtils;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusArrivalEle;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.model.json.BusTimeEle;
import com.gardatro.sgbuses.service.BusDestService;
import com.gardatro.sgbuses.util.AppConstants;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.util.FormatUtils;
import com.gardatro.sgbuses.util.MapUtils;
import com.gardatro.sgbuses.util.ViewUtils;
import com.gardatro.sgbuses.view.ItemDestStopAdapter;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * This fragment displays the route, the bus stops and the next bus timings of a bus at a bus stop.
 */

public class FragBusTiming extends Fragment implements GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = "FragBusTiming";

    private static final int REQUEST_CHECK_SETTINGS = 1;//location settings
    private static final int POLYLINE_COLOR1 = 0xFF808080;
    private static final int POLYLINE_COLOR2 = 0xFF00B3FD;

    private StopBus curStopBus;
    private StopBus destStopBus;
    private Marker destStopMarker;
    private Stop curStop;
    private Stop startStop;
    private Stop endStop;
    private boolean isLoop;

    private List<Stop> otherStops;
    private List<StopBus> subStopBuses;
    private List<Stop> subStops;
    private List<Marker> otherStopMarkers;

    private List<Polyline> polylineList;
    private List<PolylineOptions> polylineOptionsList;

    private Messenger inMessenger = new Messenger(new IncomingHandler(this));
    private boolean isAlertSet;
    private Timer timer;
    private boolean isTaskCancel;
    private TextView loadingTv;
    private GoogleMap googleMap;
    private MapView mapView;
    private double lastLat;
    private double lastLng;
    private float lastZoom;
    private Drawable busStopDrawable;
    private List<Marker> busMarkers;

    private Marker marker1;
    private Marker marker2;
    private Marker marker3;

    private TextView bus1Tv;
    private TextView bus2Tv;
    private TextView bus3Tv;

    // location platform use objects.
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest locationSettingsRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        L.d(TAG, "onCreate Starts");
        busMarkers = new ArrayList<>();
        otherStops = new ArrayList<>();
        subStopBuses = new ArrayList<>();
        subStops = new ArrayList<>();
        otherStopMarkers = new ArrayList<>();
        polylineList = new ArrayList<>();
        polylineOptionsList = new ArrayList<>();
        Bundle bundle = getArguments();
        // The fragment requires a StopBus under "BUNDLE_STOP_BUS" in its arguments.
        curStopBus = (StopBus) bundle.getSerializable(AppConstants.BUNDLE_STOP_BUS);
        curStop = curStopBus.getStop();

        mSettingsClient = LocationServices.getSettingsClient(getActivity());
        // The settings check is built from the same 30 s request that BusDestService uses, so a
        // pass here matches what the alert needs.
        LocationRequest locationRequest = BusDestService.createLocationRequest(30000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();

        MapsInitializer.initialize(getActivity());
        L.d(TAG, "onCreate Ends");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView Starts");
        busStopDrawable = getResources().getDrawable(R.drawable.bus_stop);
        View view = inflater.inflate(R.layout.frag_bus_timing, container, false);
        bus1Tv = view.findViewById(R.id.bus1_timing_tv);
        bus2Tv = view.findViewById(R.id.bus2_timing_tv);
        bus3Tv = view.findViewById(R.id.bus3_timing_tv);
        bus1Tv.setVisibility(View.GONE);
        bus2Tv.setVisibility(View.GONE);
        bus3Tv.setVisibility(View.GONE);

        bus1Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker1 != null) {
                    marker1.showInfoWindow();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker1.getPosition(), 14.0F));
                }
            }
        });

        bus2Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker2 != null) {
                    marker2.showInfoWindow();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker2.getPosition(), 14.0F));
                }
            }
        });

        bus3Tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marker3 != null) {
                    marker3.showInfoWindow();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker3.getPosition(), 14.0F));
                }
            }
        });

        loadingTv = view.findViewById(R.id.loading_tv);
        loadingTv.setVisibility(View.VISIBLE);

        mapView = view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (googleMap == null || getActivity() == null) {
                    return;
                }
                // init the map
                MapUtils.initGoogleMap(googleMap);
                // move camera to default location.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(curStop.getLat(), curStop.getLng()), 14.0F));

                if (getActivity() != null && curStop != null) {
                    // draw current stop marker
                    MarkerOptions markerOptions = new MarkerOptions();
                    ViewUtils.renderStopMarker(getActivity(), markerOptions, curStop, busStopDrawable);
                    googleMap.addMarker(markerOptions);
                }

                // Stops are recomputed only when the zoom changes or the centre moves more than
                // 1000 m. This avoids redrawing markers on small pans.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        L.d(TAG, "onCameraIdle()");
                        CameraPosition cameraPosition = map.getCameraPosition();
                        float[] outputs = new float[1];
                        Location.distanceBetween(lastLat, lastLng, cameraPosition.target.latitude, cameraPosition.target.longitude, outputs);
                        if (lastZoom != cameraPosition.zoom || outputs[0] > 1000) {
                            lastLat = cameraPosition.target.latitude;
                            lastLng = cameraPosition.target.longitude;
                            lastZoom = cameraPosition.zoom;
                            showStops(cameraPosition.zoom, cameraPosition.target.latitude, cameraPosition.target.longitude);
                        }
                    }
                });
                // Route and stops are parsed only once the map exists, because showRoute and
                // showEndStops need googleMap.
                new ParseRouteTask(FragBusTiming.this, false).execute();
                // Asks the service for the current alert state, which arrives later through
                // IncomingHandler.
                BusDestService.queryService(getActivity());
            }
        });
        return view;
    }

    public boolean isAlertSet() {
        return isAlertSet;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Offers the stops after the current one as alert destinations. It does nothing until
     * parseStops has filled subStops.
     */
    private void showDestStopListDialog() {
        if (curStopBus == null || subStops.size() <= 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<Stop> arrayAdapter = new ItemDestStopAdapter(getActivity(), R.layout.item_dest_stop, curStopBus, subStopBuses);
        arrayAdapter.addAll(subStops);
        builder.setTitle(getString(R.string.title_from_stop, curStop.getName()))
                .setCancelable(true)
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        destStopBus = subStopBuses.get(which);
                        // The chosen stop and bus are refreshed from the database before their
                        // names are shown in the confirm dialog.
                        DbManager.getInstance().refresh(destStopBus.getStop());
                        DbManager.getInstance().refresh(destStopBus.getBus());
                        checkLocationSettings();
                    }
                });
        builder.show();
    }

    //check if location settings is enabled
    private void checkLocationSettings() {
        mSettingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        L.d(TAG, "All location settings are satisfied");
                        showConfirmAddDialog();
                    }
                })
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        L.d(TAG, "checkLocationSettings onFailure.");
                        // The failure is cast to ApiException, and any status other than the two
                        // handled ones is ignored.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                L.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    L.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Please Fix in Settings.";
                                L.e(TAG, errorMessage);
                                Toast.makeText(getActivity(), R.string.alert_location_not_enabled, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(TAG, "onActivityResult() requestCode:" + requestCode + " resultCode:" + resultCode);
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                showConfirmAddDialog();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.alert_location_not_enabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showConfirmAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_dialog_confirm_add_title);
        builder.setMessage(getString(R.string.alert_dialog_confirm_add_desc, curStop.getName(),
                destStopBus.getStop().getName(), destStopBus.getStop().getName()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BusDestService.addAlert(getActivity(), curStopBus, destStopBus);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //no error message
            }
        });
        builder.show();
    }

    private void showConfirmRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_dialog_confirm_remove_title);
        builder.setMessage(getString(R.string.alert_dialog_confirm_remove_desc, curStop.getName(), destStopBus.getStop().getName()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BusDestService.removeAlert(getActivity());
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //no error message
            }
        });
        builder.show();
    }

    /**
     * Removes the previous stop markers. When zoom is above 15, it draws every other stop within
     * 1000 m of the camera centre. At zoom 15 or below, no other stops are shown.
     */
    private void showStops(float zoomLvl, double latitude, double longitude) {
        L.d(TAG, "zoom:" + zoomLvl);
        if (otherStopMarkers != null) {
            for (Marker marker : otherStopMarkers) {
                marker.remove();
            }
            otherStopMarkers.clear();
            if (zoomLvl > 15) { //show stops only if zoom level is larger than 15.
                try {
                    if (getActivity() == null || googleMap == null) {
                        return;
                    }
                    float[] outputs = new float[1];
                    for (Stop stop : otherStops) {
                        Location.distanceBetween(stop.getLat(), stop.getLng(), latitude, longitude, outputs);
                        if (outputs[0] <= 1000 && getActivity() != null) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            ViewUtils.renderStopMarker(getActivity(), markerOptions, stop, busStopDrawable);
                            Marker marker = googleMap.addMarker(markerOptions);
                            otherStopMarkers.add(marker);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Draws the destination marker, if an alert is set, and every parsed route piece. It does
     * nothing until parsing has filled polylineOptionsList and the map exists.
     */
    private void showRoute() {
        L.d(TAG, "showRoute()");
        if (polylineOptionsList.size() > 0 && googleMap != null) {
            try {
                //draw the dest stop icon to show that the destination is being alerted.
                if (destStopBus != null && destStopBus.getStop() != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    ViewUtils.renderStopMarker(getActivity(), markerOptions, destStopBus.getStop(), busStopDrawable);
                    destStopMarker = googleMap.addMarker(markerOptions);
                }
                for (PolylineOptions polylineOptions : polylineOptionsList) {
                    if (polylineOptions != null) {
                        polylineList.add(googleMap.addPolyline(polylineOptions));
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the drawn route and the parsed pieces. The removed Polyline objects stay in
     * polylineList.
     */
    private void clearRoute() {
        try {
            if (destStopMarker != null) {
                destStopMarker.remove();
            }
            for (Polyline polyline : polylineList) {
                if (polyline != null) {
                    polyline.remove();
                }
            }
            polylineOptionsList.clear();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //show start and end stop with custom icon
    private void showEndStops() {
        L.d(TAG, "showEndStops()");
        if (googleMap == null) {
            return;
        }
        try {
            if (isLoop) {
                if (getActivity() != null && startStop != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    ViewUtils.renderStopMarker(getActivity(), markerOptions, startStop,
                            getResources().getDrawable(R.drawable.route_start_end));
                    googleMap.addMarker(markerOptions);
                }
            } else {
                if (getActivity() != null && startStop != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    ViewUtils.renderStopMarker(getActivity(), markerOptions, startStop,
                            getResources().getDrawable(R.drawable.route1_a));
                    googleMap.addMarker(markerOptions);
                }
                if (getActivity() != null && endStop != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    ViewUtils.renderStopMarker(getActivity(), markerOptions, endStop,
                            getResources().getDrawable(R.drawable.route1_b));
                    googleMap.addMarker(markerOptions);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * All bus markers are removed first. Then, for each service, up to three next-bus markers and
     * labels are drawn. marker1 to marker3 are overwritten on each service, so the labels' click
     * targets follow the last service in the list.
     */
    private void showBuses(List<BusServiceEle> busServiceList) {
        try {
            for (Marker marker : busMarkers) {
                marker.remove();
            }
            busMarkers.clear();
            for (BusServiceEle service : busServiceList) {
                marker1 = showBus(service.getNextBus(), bus1Tv);
                if (marker1 != null) {
                    busMarkers.add(marker1);
                }
                marker2 = showBus(service.getNextBus2(), bus2Tv);
                if (marker2 != null) {
                    busMarkers.add(marker2);
                }
                marker3 = showBus(service.getNextBus3(), bus3Tv);
                if (marker3 != null) {
                    busMarkers.add(marker3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The label is hidden first and shown again only when both arrival time and load are present.
     * A bus with zero latitude or longitude gets a label but no marker, and null is returned.
     */
    private Marker showBus(BusTimeEle bus, TextView textView) {
        textView.setVisibility(View.GONE);
        Marker marker = null;
        if (bus == null) {
            // do nothing
        } else {
            if (bus.getLatitude() != 0 && bus.getLongitude() != 0) {
                L.d(TAG, "Lat:" + bus.getLatitude() + " Lng:" + bus.getLongitude());
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(bus.getLatitude(), bus.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus))
                        .title("Bus:" + curStopBus.getBus().getNo())
                        .snippet(FormatUtils.formatTimingLabel(bus.getEstimatedArrival()) + " / " + bus.getLoad()));
            }

            if (bus.getEstimatedArrival() != null && bus.getLoad() != null) {
                textView.setVisibility(View.VISIBLE);
                String typeLabel = FormatUtils.formatBusType(bus.getType());
                textView.setText(FormatUtils.formatTimingLabel(bus.getEstimatedArrival()) + " / " +
                        FormatUtils.formatLoadLabel(bus.getLoad()) + " / " +
                        typeLabel);
                textView.setBackgroundResource(FormatUtils.formatLoadResource(bus.getLoad()));
            }

        }
        return marker;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_add_alert) {
            // add the destination for this bus stop.
            showDestStopListDialog();
        } else if (id == R.id.menu_remove_alert) {
            // remove the destination for this bus stop.
            showConfirmRemoveDialog();
        }
        // Returns true for every item, including ones not handled here.
        return true; //indicates that further processing will not be performed.
    }

    public Messenger getMessenger() {
        return inMessenger;
    }

    /**
     * Map objects and list contents are released here, while the lists themselves live until
     * onDestroy. The background tasks check for null lists rather than for an empty view.
     */
    @Override
    public void onDestroyView() {
        L.d(TAG, "onDestroyView Starts");
        busStopDrawable = null;
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        otherStops.clear();
        subStopBuses.clear();
        subStops.clear();
        otherStopMarkers.clear();
        polylineList.clear();
        polylineOptionsList.clear();

        //release the memories
        super.onDestroyView();
        L.d(TAG, "onDestroyView Ends");
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        polylineOptionsList = null;
        polylineList = null;
        busMarkers = null;
        otherStops = null;
        subStopBuses = null;
        subStops = null;
        destStopBus = null;
        destStopMarker = null;
        otherStopMarkers = null;
        curStopBus = null;
        curStop = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume Starts");
        super.onResume();

        isTaskCancel = false;
        timer = new Timer();
        // Arrivals are polled every 5 seconds, starting at once. The timer is recreated on every
        // resume and cancelled in onPause, so only one timer runs at a time.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new QueryBusTimingTask(FragBusTiming.this).execute();
            }
        }, 0, 5000); //[refresh/5 second]

        if (mapView != null) {
            mapView.onResume();
        }
        L.d(TAG, "onResume Ends");
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause Starts");
        if (mapView != null) {
            mapView.onPause();
        }
        // This is set before cancelling, so tasks already in flight discard their results in
        // onPostExecute.
        isTaskCancel = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
        L.d(TAG, "onPause Ends");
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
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

    /**
     * Receives alert state from BusDestService. msg.obj is expected to be an Object[] of {Boolean
     * isAlertSet, StopBus current, StopBus destination}. The weak reference lets the fragment be
     * collected while messages are pending.
     */
    private static class IncomingHandler extends Handler {
        WeakReference<FragBusTiming> fragBusTimingWr;

        IncomingHandler(FragBusTiming target) {
            fragBusTimingWr = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            L.d(TAG, "IncomingHandler handleMessage().");
            if (msg.obj != null && (msg.obj instanceof Object[]) &&
                    fragBusTimingWr.get() != null && fragBusTimingWr.get().getActivity() != null) {
                // should be successful if program is here.
                Object[] objArray = (Object[]) msg.obj;

                boolean isAlertSet = (boolean) objArray[0];
                L.d(TAG, "isAlertSet:" + isAlertSet);

                if (objArray[1] != null && objArray[2] != null) {
                    StopBus curStopBus = (StopBus) objArray[1];
                    StopBus destStopBus = (StopBus) objArray[2];

                    // Only messages about this fragment's stop and bus change the route. Messages
                    // for other stops still update isAlertSet and the menu below.
                    if (curStopBus.equals(fragBusTimingWr.get().curStopBus)) {
                        if (isAlertSet) {
                            // this selected stop is being set for alert
                            fragBusTimingWr.get().destStopBus = destStopBus;
                            new ParseRouteTask(fragBusTimingWr.get(), true).execute();
                        } else {
                            fragBusTimingWr.get().destStopBus = null;
                            // Here isAlertSet still holds the previous value. The route is redrawn
                            // only if an alert was showing, so that the destination colouring is
                            // removed.
                            if (fragBusTimingWr.get().isAlertSet) {
                                // previous alert was set, need to remove
                                new ParseRouteTask(fragBusTimingWr.get(), true).execute();
                            }
                        }
                    }
                }

                // This is assigned after the checks above because they need the old value.
                fragBusTimingWr.get().isAlertSet = isAlertSet; //update it after the if state
                fragBusTimingWr.get().getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Polls arrival times for the current stop and bus. A fragment that is missing or already
     * destroyed counts as success with no data, so nothing is queried.
     */
    private static class QueryBusTimingTask extends AsyncTask<Void, Void, Boolean> {
        private List<BusServiceEle> busServiceList;

        private WeakReference<FragBusTiming> fragBusTimingWr;

        QueryBusTimingTask(FragBusTiming fragBusTiming) {
            fragBusTimingWr = new WeakReference<>(fragBusTiming);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            if (fragBusTimingWr.get() == null || fragBusTimingWr.get().curStopBus == null) {
                return true;
            }
            try {
                BusArrivalEle busArrivalEle = DataApi.queryBusArrival(fragBusTimingWr.get().curStopBus.getStop().getNo(),
                        fragBusTimingWr.get().curStopBus.getBus().getNo());
                // A null response leaves busServiceList null while still reporting success.
                if (busArrivalEle != null) { //the result could be null
                    busServiceList = busArrivalEle.getServices();
                }
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (fragBusTimingWr.get() != null) {//fragBusTiming could be null somehow.
                // Results that arrive after onPause set isTaskCancel are dropped, so markers are
                // not redrawn on a paused map.
                if (isSuccess && !fragBusTimingWr.get().isTaskCancel) {
                    // only task is running, update the bus data.
                    fragBusTimingWr.get().showBuses(busServiceList);
                }
                fragBusTimingWr.get().loadingTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads stops and route geometry off the main thread. When parseRouteOnly is true, only the
     * polylines are rebuilt, which is used when the alert destination changes. When it is false,
     * the stop lists and end stops are loaded as well, which happens once when the map is ready.
     */
    private static class ParseRouteTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<FragBusTiming> fragBusTimingWr;
        private boolean parseRouteOnly;

        ParseRouteTask(FragBusTiming fragBusTiming, boolean parseRouteOnly) {
            fragBusTimingWr = new WeakReference<>(fragBusTiming);
            this.parseRouteOnly = parseRouteOnly;
        }

        /**
         * The old route is cleared on the main thread before the new one is parsed. Without this,
         * polylineOptionsList would accumulate pieces from the earlier run.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragBusTimingWr.get().loadingTv.setVisibility(View.VISIBLE);
            fragBusTimingWr.get().clearRoute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            if (fragBusTimingWr.get() != null && fragBusTimingWr.get().curStopBus != null) {
                try {
                    StopBus curStopBus = fragBusTimingWr.get().curStopBus;
                    StopBus destStopBus = fragBusTimingWr.get().destStopBus;
                    // The stops come back in route order, and parseStops relies on that order for
                    // its offset.
                    List<Stop> stopList = DbManager.getInstance().getStopsByRoute(
                            curStopBus.getBus().getNo(), curStopBus.getDirection() //stopList is sorted
                    );
                    if (stopList != null && stopList.size() > 0) {
                        parseRoute(curStopBus, destStopBus, stopList);
                        if (!parseRouteOnly) {
                            parseStops(curStopBus, stopList);
                        }
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            L.d(TAG, " onPostExecute starts. isSuccess:" + isSuccess);
            if (fragBusTimingWr.get() != null && fragBusTimingWr.get().getActivity() != null) {
                fragBusTimingWr.get().loadingTv.setVisibility(View.GONE);
                // On failure only the loading label is hidden, and the previous route stays
                // cleared.
                if (isSuccess) {
                    if (parseRouteOnly) {
                        fragBusTimingWr.get().showRoute();
                    } else {
                        fragBusTimingWr.get().showRoute();
                        fragBusTimingWr.get().showEndStops();
                    }
                }
            }
            L.d(TAG, " onPostExecute ends.");
        }

        /**
         * The route file is looked up by service number and direction, e.g. service "10" in
         * direction 1 reads "<routes folder>/10-1.json". When that file is absent, the route is
         * drawn as straight segments between the stops instead.
         */
        private void parseRoute(StopBus curStopBus, StopBus destStopBus, List<Stop> stopList) throws Exception {
            Bus bus = curStopBus.getBus();
            String fileName = AppUtils.getInstance().getRoutesFolder().getPath() + "/"
                    + bus.getNo() + "-" + bus.getDirection() + ".json";
            File jsonFile = new File(fileName);
            if (jsonFile.exists()) {
                parseRouteJson(jsonFile, curStopBus, destStopBus);
            } else {
                L.d(TAG, "jsonFile not exits. no:" + bus.getNo() + " direction:" + bus.getDirection());
                parseRouteStops(stopList);
            }
        }

        /**
         * Builds the polylines from a JSON array of segments, where each segment is an array of
         * [lng, lat] pairs. Each segment is split by colour: grey up to the current stop, blue
         * from the current stop onwards, and grey again after the destination stop when one is
         * set. Every finished piece is appended to polylineOptionsList in drawing order.
         */
        private void parseRouteJson(File jsonFile, StopBus curStopBus, StopBus destStopBus) throws Exception {
            String routeJson = CocoUtils.readFile(jsonFile);
            JSONArray routeArray = new JSONArray(routeJson);
            LatLng latLng;
            //separate the polyline into two different colors, color switches if a point is near (lower than 500m) the target stop.
            //from the current stop
            //to the destination stop OR the ending point
            for (int i = 0; i < routeArray.length(); i++) {
                JSONArray segmentArray = routeArray.getJSONArray(i);
                if (segmentArray == null || segmentArray.length() <= 0) {
                    continue;
                }
                PolylineOptions polylineOptions = createPolylineOptions(POLYLINE_COLOR1);
                float[] outputs = new float[1];
                boolean isFirstStop = true;
                // shared by the checks of both stops, which run one after the other
                float minDist = -1;
                boolean isSecondStop = true;
                for (int j = 0; j < segmentArray.length(); j++) {
                    JSONArray pointArray = segmentArray.getJSONArray(j);
                    // Points that are not exactly [lng, lat] are skipped rather than failing the
                    // whole segment.
                    if (pointArray.length() != 2) {
                        continue;
                    }
                    // The file stores longitude first, so index 0 is lng and index 1 is lat.
                    double lng = pointArray.getDouble(0);
                    double lat = pointArray.getDouble(1);
                    // A zero coordinate is treated as "no position" and the point is dropped.
                    if (lat == 0 || lng == 0) {
                        continue;
                    }

                    latLng = new LatLng(lat, lng);

                    //check for first stop
                    Location.distanceBetween(lat, lng,
                            curStopBus.getStop().getLat(),
                            curStopBus.getStop().getLng(),
                            outputs);

                    // Within 500 m of the current stop, the closest point is tracked. The first
                    // point whose distance starts to grow is taken as the nearest point. For
                    // example, distances 420, 310, 180, 240 switch colour at the 240 m point.
                    if (outputs[0] < 500 && isFirstStop) {
                        if (minDist != -1 && outputs[0] > minDist) {//reached the min point
                            // The switch point ends the grey piece and also begins the blue piece
                            // below, so the line has no gap.
                            polylineOptions.add(latLng);//add the point
                            if (fragBusTimingWr.get().polylineOptionsList != null) {
                                fragBusTimingWr.get().polylineOptionsList.add(polylineOptions);
                            }
                            polylineOptions = createPolylineOptions(POLYLINE_COLOR2);
                            isFirstStop = false;
                            // start checking for second stop after reached a point
                            minDist = -1;
                        } else {
                            minDist = outputs[0];
                        }
                    }

                    // check for second stop, only once the current stop is passed
                    if (destStopBus != null && !isFirstStop) {
                        Location.distanceBetween(lat, lng,
                                destStopBus.getStop().getLat(),
                                destStopBus.getStop().getLng(),
                                outputs);
                        // The destination check runs only while isSecondStop is true, so only one
                        // switch back to grey happens per segment.
                        if (outputs[0] < 500 && isSecondStop) {
                            if (minDist != -1 && outputs[0] > minDist) {//reached the min point
                                polylineOptions.add(latLng);
                                if (fragBusTimingWr.get().polylineOptionsList != null) {
                                    fragBusTimingWr.get().polylineOptionsList.add(polylineOptions);
                                }
                                polylineOptions = createPolylineOptions(POLYLINE_COLOR1);
                                isSecondStop = false;
                            } else {
                                minDist = outputs[0];
                            }
                        }
                    }
                    polylineOptions.add(latLng);
                }

                // Whatever remains of the segment is always added, even when no switch happened.
                // This means a segment that never passes near the current stop stays entirely
                // grey.
                if (fragBusTimingWr.get().polylineOptionsList != null) {
                    fragBusTimingWr.get().polylineOptionsList.add(polylineOptions);
                }
            }
        }

        /**
         * This is the fallback when there is no route file. Stops with a zero coordinate are
         * skipped, and the whole line is drawn in the highlight colour.
         */
        private void parseRouteStops(List<Stop> stops) throws Exception {
            PolylineOptions polylineOptions = createPolylineOptions(POLYLINE_COLOR2);
            for (Stop stop : stops) {
                if (stop.getLat() != 0 && stop.getLng() != 0) {
                    polylineOptions.add(new LatLng(stop.getLat(), stop.getLng()));
                }
            }
            if (fragBusTimingWr.get().polylineOptionsList != null) {
                fragBusTimingWr.get().polylineOptionsList.add(polylineOptions);
            }
        }

        /**
         * Fills the destination choices and the other stops for the map. This runs on the
         * background thread, so each write goes through the weak reference and checks for null
         * lists in case the fragment was destroyed.
         */
        private void parseStops(StopBus curStopBus, List<Stop> stops) throws Exception {
            if (fragBusTimingWr.get() == null) {
                return;
            }
            List<StopBus> stopBusList = DbManager.getInstance().getStopBusesByRoute(
                    curStopBus.getBus().getNo(), curStopBus.getDirection()
            );
            if (stopBusList != null) {
                // The stop sequence is used as the index where the remaining stops begin. The
                // index is capped at the list size, so subList yields an empty list instead of
                // throwing.
                int subOffset = curStopBus.getStopSequence();
                if (subOffset > stopBusList.size()) {
                    subOffset = stopBusList.size(); // well, it shouldn't be here.
                }
                List<StopBus> subStopBusList = stopBusList.subList(subOffset, stopBusList.size());
                // subStops is built with the same offset as subStopBuses. This keeps index "which"
                // in the destination dialog pointing at matching entries in both lists.
                List<Stop> subStopList = stops.subList(subOffset, stops.size());
                if (fragBusTimingWr.get() != null) {
                    if (fragBusTimingWr.get().subStopBuses != null) {
                        fragBusTimingWr.get().subStopBuses.addAll(subStopBusList);
                    }
                    if (fragBusTimingWr.get().subStops != null) {
                        fragBusTimingWr.get().subStops.addAll(subStopList);
                    }
                }
            }

            //update start and end stop
            Stop startStop = curStopBus.getBus().getOrigStop();
            Stop endStop = curStopBus.getBus().getDestStop();
            if (startStop != null && endStop != null) {
                DbManager.getInstance().refresh(startStop);
                DbManager.getInstance().refresh(endStop);
                fragBusTimingWr.get().startStop = startStop;
                fragBusTimingWr.get().endStop = endStop;
                // When origin equals destination the route is a loop, and a single start/end icon
                // is used.
                fragBusTimingWr.get().isLoop = startStop.equals(endStop);
                // The end stops are taken out of the plain stop list so they are not drawn twice
                // by showStops. subStops was already copied above, so it keeps them.
                stops.remove(startStop);
                stops.remove(endStop);
            }

            if (fragBusTimingWr.get() == null || fragBusTimingWr.get().otherStops == null) {
                return;
            }
            fragBusTimingWr.get().otherStops.addAll(stops);
        }

        /**
         * All route pieces share width 15 and geodesic drawing, and differ only in colour.
         */
        private PolylineOptions createPolylineOptions(int color) {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(15);
            polylineOptions.color(color);
            polylineOptions.geodesic(true);
            return polylineOptions;
        }
    }
}
