package com.gardatro.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.model.json.BusTimeEle;
import com.gardatro.sgbuses.service.BusDestService;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.util.FormatUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs the bus timing map and the destination alert for bus 10 against BusArrivalServer's route
 * data.
 */
public class AlertTest extends AppTest {
    /**
     * Route line colours as ARGB. Blue runs from the current stop on, ending at the destination
     * while an alert is set; grey covers the rest.
     */
    private static final int GREY = 0xFF808080;
    private static final int BLUE = 0xFF00B3FD;

    private static LatLng at(String stopNo) {
        Stop stop = DbManager.getInstance().searchStops(stopNo).get(0);
        return new LatLng(stop.getLat(), stop.getLng());
    }

    /**
     * True within 100 m of the stop, by Location.distanceBetween.
     */
    private static boolean near(LatLng p, String stopNo) {
        float[] metres = new float[1];
        Location.distanceBetween(p.latitude, p.longitude, at(stopNo).latitude, at(stopNo).longitude, metres);
        return metres[0] < 100;
    }

    /** Opens bus 10's timing screen from the stop screen's map icon (10 is the first row). */
    private GoogleMap openTiming(String stopNo) {
        activity.showStopFrag(DbManager.getInstance().searchStops(stopNo).get(0));
        idle();
        ((ListView) activity.findViewById(R.id.bus_lv)).getChildAt(0).findViewById(R.id.item_map_icon_tv).performClick();
        idle();
        return mapOf(activity.getFragmentManager().findFragmentById(R.id.detail_fl).getView().findViewById(R.id.map));
    }

    private static List<Integer> colours(GoogleMap map) {
        return map.getPolylines().stream().map(Polyline::getColor).collect(Collectors.toList());
    }

    private static List<Marker> markers(GoogleMap map, String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).collect(Collectors.toList());
    }

    /** Whether the label and marker show bus i of what the stand-in served. */
    private static boolean shows(BusServiceEle served, int i, TextView label, Marker marker) {
        BusTimeEle bus = i == 0 ? served.getNextBus() : i == 1 ? served.getNextBus2() : served.getNextBus3();
        // The label reads "<n> min" or "Arr", then load, then bus type, split by " / ". The marker
        // must lie within 0.001 degree, about 110 m, of the reported position.
        return label.getText().toString().matches("(\\d+ min|Arr) / " + FormatUtils.formatLoadLabel(bus.getLoad())
                + " / " + FormatUtils.formatBusType(bus.getType()))
                && Math.abs(marker.getPosition().latitude - bus.getLatitude()) < 1e-3
                && Math.abs(marker.getPosition().longitude - bus.getLongitude()) < 1e-3;
    }

    @Test
    public void busTimingScreenColoursTheRouteAndShowsBusesAndNearbyStops() throws Exception {
        startApp();
        GoogleMap map = openTiming("09022");
        // The grey line comes first, then the blue one starting at the current stop.
        waitUntil(() -> map.getPolylines().size() == 2);
        assertEquals(Arrays.asList(GREY, BLUE), colours(map));
        assertTrue(near(map.getPolylines().get(1).getPoints().get(0), "09022"));

        waitUntil(() -> markers(map, "Bus:10").size() == 3);
        // two polls on, the screen shows a poll made between these two queries
        BusServiceEle before = DataApi.queryBusArrival("09022", "10").getServices().get(0);
        // Each pass waits for the first marker to be replaced, which happens once per refresh.
        for (int k = 0; k < 2; k++) {
            Marker old = markers(map, "Bus:10").get(0);
            waitUntil(() -> !map.getMarkers().contains(old));
        }
        BusServiceEle after = DataApi.queryBusArrival("09022", "10").getServices().get(0);
        int[] ids = {R.id.bus1_timing_tv, R.id.bus2_timing_tv, R.id.bus3_timing_tv};
        for (int i = 0; i < 3; i++) {
            TextView label = activity.findViewById(ids[i]);
            Marker marker = markers(map, "Bus:10").get(i);
            assertEquals(View.VISIBLE, label.getVisibility());
            // Either reply may match, as arrivals can change between the two queries.
            assertTrue(shows(before, i, label, marker) || shows(after, i, label, marker));
        }

        // zoomed in above 15: the route's stops within 1 km (Somerset Stn, not Plaza Sing)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at("09022"), 16));
        idle();
        assertTrue(markers(map, "Somerset Stn").size() == 1 && markers(map, "Plaza Sing").isEmpty());
        // At zoom 15 the route's stop markers are hidden again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at("09022"), 15));
        idle();
        assertTrue(markers(map, "Somerset Stn").isEmpty());

        // direction 2 has no line file: one blue line through its stops
        GoogleMap map2 = openTiming("08049");
        waitUntil(() -> map2.getPolylines().size() == 1);
        List<LatLng> stops = new ArrayList<>();
        // getStopsByRoute returns the stops in route order, so the line must pass through them in
        // that order.
        for (Stop stop : DbManager.getInstance().getStopsByRoute("10", 2)) {
            stops.add(new LatLng(stop.getLat(), stop.getLng()));
        }
        assertEquals(Arrays.asList(BLUE), colours(map2));
        assertEquals(stops, map2.getPolylines().get(0).getPoints());
    }

    /**
     * Picks the i-th stop offered after the current one, checks its name and distance label,
     * confirms, and hands the started service its Intent. Returns the controller, which is created
     * on the first alert.
     */
    private ServiceController<BusDestService> addAlert(ServiceController<BusDestService> service, int i, String name, String km) {
        selectMenu(R.id.menu_add_alert);
        ListView stops = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // the stops after the current one: Somerset Stn, Dhoby Ghaut Stn, Plaza Sing, SMU
        assertEquals(4, stops.getCount());
        View item = stops.getAdapter().getView(i, null, stops);
        assertEquals(name, ((TextView) item.findViewById(R.id.item_stop_name_tv)).getText().toString());
        assertEquals(km, ((TextView) item.findViewById(R.id.item_stop_dis_tv)).getText().toString());
        // The choice only selects a stop; the positive button sets the alert.
        stops.performItemClick(item, i, i);
        idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return deliver(BusDestService.class, service);
    }

    /**
     * A GPS fix at the stop, delivered to the listeners registered with the LocationManager.
     */
    private static void moveTo(LocationManager lm, String stopNo) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at(stopNo).latitude);
        location.setLongitude(at(stopNo).longitude);
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    @Test
    public void destinationAlertFollowsLocationsArrivesAndIsRemoved() throws Exception {
        startApp();
        GoogleMap map = openTiming("09022");
        waitUntil(() -> map.getPolylines().size() == 2);
        LocationManager lm = app.getSystemService(LocationManager.class);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

        // The alert shows the remove item and splits the route at the destination: blue up to it,
        // grey after.
        ServiceController<BusDestService> service = addAlert(null, 2, "Plaza Sing", "1.4 km");
        assertTrue(menu().findItem(R.id.menu_remove_alert).isVisible());
        waitUntil(() -> map.getPolylines().size() == 3);
        assertEquals(Arrays.asList(GREY, BLUE, GREY), colours(map));
        assertTrue(near(map.getPolylines().get(2).getPoints().get(0), "08041"));

        moveTo(lm, "09022");
        // Notification 456 is the alert's; its text follows each fix.
        assertEquals("1.1 km to destination", nm.getNotification(456).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        moveTo(lm, "08041");
        // Reaching the destination ends the alert: the text reads arriving, the add item returns,
        // and the route goes back to two lines.
        Notification arrived = nm.getNotification(456);
        assertEquals(app.getString(R.string.alert_noti_content_arriving_dest), arrived.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(menu().findItem(R.id.menu_add_alert).isVisible());
        waitUntil(() -> map.getPolylines().size() == 2);
        // The notification's first action takes effect only once its Intent reaches the service;
        // after that the notification is gone.
        arrived.actions[0].actionIntent.send();
        deliver(BusDestService.class, service);
        assertNull(nm.getNotification(456));

        // a destination within 500 m of the current stop: blue between the two, grey after
        addAlert(service, 0, "Somerset Stn", "0.5 km");
        waitUntil(() -> map.getPolylines().size() == 3);
        assertEquals(Arrays.asList(GREY, BLUE, GREY), colours(map));
        assertTrue(near(map.getPolylines().get(2).getPoints().get(0), "08031"));
        // Removing the alert needs both the menu item and the dialog's confirmation.
        selectMenu(R.id.menu_remove_alert);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        deliver(BusDestService.class, service);
        assertTrue(menu().findItem(R.id.menu_add_alert).isVisible());
        moveTo(lm, "09022");
        // After removal, a new fix posts nothing and the service has dropped its location
        // listeners.
        assertTrue(nm.getAllNotifications().isEmpty());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
