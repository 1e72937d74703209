package com.gardatro.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.gardatro.sgbuses.db.DbHelper;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.fragment.FragBusInfo;
import com.gardatro.sgbuses.fragment.FragRoute;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.util.FormatUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class MapScreensTest extends AppTest {

    /** The host's geocoder for the bounded lookup, which Robolectric's ShadowGeocoder lacks. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lat1, double lng1, double lat2, double lng2) {
            Address address = new Address(Locale.US);
            address.setLatitude(1.3048);
            address.setLongitude(103.8498);
            return Collections.singletonList(address);
        }
    }

    private static Set<String> titles(GoogleMap map) {
        // String.valueOf turns a missing title, as on a cluster marker, into "null"; the TreeSet
        // sorts and merges repeats.
        return map.getMarkers().stream().map(m -> String.valueOf(m.getTitle())).collect(Collectors.toCollection(TreeSet::new));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Stop stop(String no) {
        return DbManager.getInstance().searchStops(no).get(0);
    }

    private Fragment detail() {
        return activity.getFragmentManager().findFragmentById(R.id.detail_fl);
    }

    /** The host draws no frames: the drawer slides as drawing would move it. */
    private static void settle(View drawer) {
        // 30 steps of 20 ms give the drawer 600 ms of simulated animation.
        for (int i = 0; i < 30; i++) {
            drawer.computeScroll();
            idleFor(20);
        }
    }

    private static View row(ListView lv, String busNo) {
        // Matches on the adapter's items, then maps to the visible child; null when the bus is not
        // listed.
        for (int i = 0; i < lv.getCount(); i++) {
            if (((StopBus) lv.getItemAtPosition(i)).getBus().getNo().equals(busNo)) {
                return lv.getChildAt(i - lv.getFirstVisiblePosition());
            }
        }
        return null;
    }

    private static boolean updating(ListView lv, int position) {
        return ((StopBus) lv.getItemAtPosition(position)).isUpdating();
    }

    private static boolean coloured(View row, BusServiceEle served) {
        // A row's two time labels take the colour of the first and second buses' loads.
        return colour(row, R.id.item_nextbus_time_tv) == FormatUtils.formatLoadColor(served.getNextBus().getLoad())
                && colour(row, R.id.item_subbus_time_tv) == FormatUtils.formatLoadColor(served.getNextBus2().getLoad());
    }

    private static int colour(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    @Config(shadows = ShadowPlaceGeocoder.class)
    public void mapTabStartsAtLastLocationShowsStopsAndSearches() {
        // The location and permission are set before startApp so the map tab can start from them.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.3003);
        here.setLongitude(103.8387);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        GoogleMap map = mapOf(activity.findViewById(R.id.map));
        waitUntil(() -> map.getCameraPosition().zoom == 14);
        assertEquals(new LatLng(1.3003, 103.8387), map.getCameraPosition().target);
        // the six stops in the box form one cluster at zoom 14, none at 17
        waitUntil(() -> titles(map).equals(Collections.singleton("null")));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 17));
        waitUntil(() -> titles(map).equals(new TreeSet<>(Arrays.asList("Dhoby Ghaut Stn", "Opp Dhoby Ghaut Stn",
                "Opp Orchard Gateway", "Opp Somerset Stn", "Orchard Gateway", "Somerset Stn"))));
        // The marker snippet holds the stop code.
        Marker somerset = map.getMarkers().stream().filter(m -> "08031".equals(m.getSnippet())).findFirst().get();
        map.clickMarker(somerset);
        View info = map.getInfoWindowView();
        assertEquals("Somerset Stn", text(info, R.id.stop_title_tv));
        assertEquals("08031", text(info, R.id.stop_no_tv));
        assertEquals("10 100", text(info, R.id.item_stop_buses_tv).trim());
        map.clickInfoWindow(somerset);
        idle();
        assertEquals("08031", ((Stop) detail().getArguments().getSerializable("BUNDLE_STOP")).getNo());
        back();

        ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery("Rochor", true);
        waitUntil(() -> map.getCameraPosition().zoom == 16);
        LatLng place = new LatLng(1.3048, 103.8498);
        assertEquals(place, map.getCameraPosition().target);
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getTitle() == null && m.getPosition().equals(place)));
    }

    @Test
    public void stopScreenShowsArrivalsAndActsOnItsRows() throws Exception {
        startApp();
        Stop stop = stop("08057");
        // the stored links lack 100, which the arrival query reports
        new DbHelper(app).getStopBusesDao().delete(DbManager.getInstance().getStopBus(stop, DbManager.getInstance().getBusesByNo("100").get(0)));
        activity.showStopFrag(stop);
        idle();
        View screen = detail().getView();
        assertEquals("Dhoby Ghaut Stn", text(screen, R.id.stop_title_tv));
        assertEquals("Orchard Rd", text(screen, R.id.stop_road_tv));
        assertEquals("08057", text(screen, R.id.stop_no_tv));
        ListView lv = screen.findViewById(R.id.bus_lv);
        // Three rows once the arrival reply, which includes bus 100, has been merged in.
        waitUntil(() -> lv.getCount() == 3 && !updating(lv, 0));
        idle();
        assertTrue(row(lv, "100") != null);
        // A reply listing a bus without a stored link brings up this dialog, accepted below.
        assertEquals(app.getString(R.string.str_click_add_favorite),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The count shows later that a refresh opens no further dialog.
        int shown = ShadowDialog.getShownDialogs().size();

        // swipe; the loads served just before and after the refresh bound what it shows
        List<BusServiceEle> before = DataApi.queryBusArrival("08057", null).getServices();
        SwipeRefreshLayout srl = screen.findViewById(R.id.bus_srl);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // The refresh marks every row as updating before any reply arrives.
        assertTrue(srl.isRefreshing() && updating(lv, 0) && updating(lv, 2));
        waitUntil(() -> !srl.isRefreshing());
        List<BusServiceEle> after = DataApi.queryBusArrival("08057", null).getServices();
        for (int i = 0; i < 3; i++) {
            View r = row(lv, before.get(i).getServiceNo());
            assertTrue(coloured(r, before.get(i)) || coloured(r, after.get(i)));
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        View row10 = row(lv, "10");
        int pos = lv.getPositionForView(row10);
        lv.performItemClick(row10, pos, pos);
        // Clicking a row updates only that row; (pos + 1) % 3 picks one of the other two.
        assertTrue(updating(lv, pos) && !updating(lv, (pos + 1) % 3));
        waitUntil(() -> !updating(lv, pos));

        row10.findViewById(R.id.item_bus_icon_tv).performClick();
        assertEquals("Added to Favorite List.", ShadowToast.getTextOfLatestToast());
        // The favourite's bus id is "101" for bus 10.
        assertEquals("101", DbManager.getInstance().getFavoriteStopBuses().get(0).getBus().getId());

        View edit = screen.findViewById(R.id.edit_iv);
        // Positive saves the name shown in brackets, negative leaves it, neutral clears it.
        edit.performClick();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Home");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Dhoby Ghaut Stn (Home)", text(screen, R.id.stop_title_tv));
        assertEquals("Home", stop("08057").getBookmarkName());
        edit.performClick();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Dhoby Ghaut Stn (Home)", text(screen, R.id.stop_title_tv));
        edit.performClick();
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Dhoby Ghaut Stn", text(screen, R.id.stop_title_tv));

        // A failed query still clears the row's updating state and shows the network toast.
        server.setFailing(true);
        lv.performItemClick(row10, pos, pos);
        waitUntil(() -> !updating(lv, pos));
        assertEquals("Error to update, please check your network.", ShadowToast.getTextOfLatestToast());

        // the screen left while a query runs: its reply is dropped
        lv.performItemClick(row10, pos, pos);
        row10.findViewById(R.id.item_map_icon_tv).performClick();
        // Runs the navigation from the map icon at once so it completes while the row's query is
        // still pending.
        activity.getFragmentManager().executePendingTransactions();
        idle();
        selectMenu(R.id.menu_bus_info);
        View info = detail().getView();
        // Two entries and a weekday first bus of 0536 are what bus info shows here, against four
        // entries and 0530 from the route screen below.
        assertEquals(2, ((ViewGroup) info.findViewById(R.id.container_ll)).getChildCount());
        assertEquals("Dhoby Ghaut Stn", text(info, R.id.stop_name_tv));
        assertEquals("0536", text(info, R.id.wd_first_tv));
    }

    @Test
    public void routeScreenDrawsDirectionsAndDrawerAndBusInfoFollowsTheScreen() {
        startApp();
        selectMenu(R.id.menu_bus_info);
        // on the tabs: the timing legend
        assertTrue(detail() instanceof FragBusInfo && detail().getView().findViewById(R.id.container_ll) == null);

        activity.showRouteFrag(DbManager.getInstance().getBusesByNo("10").get(0));
        idle();
        View screen = detail().getView();
        RadioButton rb1 = screen.findViewById(R.id.route1_rb);
        RadioButton rb2 = screen.findViewById(R.id.route2_rb);
        // The route loads asynchronously; the first direction is checked only once it is ready.
        waitUntil(rb1::isChecked);
        assertEquals(View.VISIBLE, rb2.getVisibility());
        GoogleMap map = mapOf(screen.findViewById(R.id.map));
        // direction 1 follows its line file: 26 points past 6 stops
        assertEquals(1, map.getPolylines().size());
        assertEquals(26, map.getPolylines().get(0).getPoints().size());

        // direction 2 has no line file: stop to stop
        rb2.performClick();
        List<LatLng> stops = new ArrayList<>();
        Set<String> names = new TreeSet<>();
        for (Stop s : DbManager.getInstance().getStopsByRoute("10", 2)) {
            stops.add(new LatLng(s.getLat(), s.getLng()));
            names.add(s.getName());
        }
        // The markers become the stops of direction 2.
        waitUntil(() -> titles(map).equals(names));
        assertEquals(1, map.getPolylines().size());
        assertEquals(stops, map.getPolylines().get(0).getPoints());

        FragRoute route = (FragRoute) detail();
        View drawer = screen.findViewById(R.id.route_dl);
        // The menu opens the stop drawer; back then closes the drawer and leaves the route screen
        // in front.
        selectMenu(R.id.menu_stop_list);
        settle(drawer);
        assertTrue(route.isDrawerOpen());
        back();
        settle(drawer);
        assertTrue(!route.isDrawerOpen() && detail() == route);

        ((ListView) screen.findViewById(R.id.stop_lv)).performItemClick(null, 2, 2);
        idle();
        assertEquals(stops.get(2), map.getCameraPosition().target);
        assertEquals("08058", text(map.getInfoWindowView(), R.id.stop_no_tv));
        map.clickInfoWindow(map.getMarkers().stream().filter(Marker::isInfoWindowShown).findFirst().get());
        idle();
        assertEquals("08058", ((Stop) detail().getArguments().getSerializable("BUNDLE_STOP")).getNo());

        back();
        selectMenu(R.id.menu_bus_info);
        View info = detail().getView();
        assertEquals(4, ((ViewGroup) info.findViewById(R.id.container_ll)).getChildCount());
        assertEquals("0530", text(info, R.id.wd_first_tv));
        assertEquals("06-09", text(info, R.id.am_peak_freq_tv));

        activity.showRouteFrag(DbManager.getInstance().getBusesByNo("100").get(0));
        idle();
        RadioButton rb = detail().getView().findViewById(R.id.route1_rb);
        waitUntil(rb::isChecked);
        // Bus 100 has a single direction, so the second button is hidden.
        assertEquals(View.GONE, detail().getView().findViewById(R.id.route2_rb).getVisibility());
    }
}
