package com.gardatro.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.fragment.FragRoute;
import com.gardatro.sgbuses.fragment.FragStop;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.util.AppConstants;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListsTest extends AppTest {

    @Test
    public void busTabListsBusNumbersInOrderOncePerNumberAndOpensTheRoute() throws Exception {
        startApp();
        DbManager db = DbManager.getInstance();
        // "12" and "11A" show the length-first order and the dropped letter; "10" runs both ways
        db.persistBuses(new JSONArray("[['','','','',1,'','','12','SBST','','',''],"
                + "['','','','',1,'','','11A','SMRT','','','']]"), p -> { }, 0, 1);
        // With the search box empty, only favourite buses are listed.
        Bus fav = db.getBusesByNo("225G").get(0);
        fav.setFavorite(true);
        db.persistBus(fav);
        EditText search = onTab(2, R.id.route_name_cet);
        ListView list = onTab(2, R.id.bus_lv);
        assertRows(list, "225G");

        search.setText("1");
        assertRows(list, "10", "11A", "12", "100");
        // Position 3 is "100", the last of the four matches.
        list.performItemClick(null, 3, 3);
        idle();
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detail_fl);
        assertTrue(detail instanceof FragRoute);
        assertEquals("100", ((Bus) detail.getArguments().getSerializable(AppConstants.BUNDLE_BUS)).getNo());

        back();
        assertRows(list, "10", "11A", "12", "100");
        // A lone ACTION_UP at the right edge lands on the clear icon, which empties the text.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 1, 1, 0));
        assertEquals("", search.getText().toString());
        assertRows(list, "225G");
        // text deleted by hand: the favourites too, not a search for ""
        search.setText("12");
        search.setText("");
        assertRows(list, "225G");
    }

    @Test
    public void stopTabListsStopsByCodePrefixAndFavouritesWhenEmpty() {
        startApp();
        Stop fav = DbManager.getInstance().searchStops("08057").get(0);
        fav.setFavorite(true);
        DbManager.getInstance().persistStop(fav);
        EditText search = onTab(3, R.id.stop_no_cet);
        ListView list = onTab(3, R.id.stop_list_lv);
        assertRows(list, "08057");

        // 08041, 08049 and 07241 hold "04" too, but not at the start
        search.setText("04");
        // Only codes that start with the typed text match.
        assertRows(list, "04121", "04167");
        search.setText("");
        assertRows(list, "08057");

        search.setText("04167");
        assertRows(list, "04167");
        list.performItemClick(null, 0, 0);
        idle();
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detail_fl);
        assertTrue(detail instanceof FragStop);
        assertEquals("04167", ((Stop) detail.getArguments().getSerializable(AppConstants.BUNDLE_STOP)).getNo());
    }

    @Test
    public void favouritesMarkedOnTheRouteAndStopScreensReachTheTabs() {
        startApp();
        ListView buses = onTab(2, R.id.bus_lv);
        ListView stops = onTab(3, R.id.stop_list_lv);
        // With no favourites, both empty-search lists start empty.
        assertRows(buses);
        assertRows(stops);

        activity.showRouteFrag(DbManager.getInstance().getBusesByNo("225G").get(0));
        idle();
        selectMenu(R.id.menu_favorite);
        // The menu item's checked state mirrors the favourite flag just toggled.
        assertTrue(menu().findItem(R.id.menu_favorite).isChecked());
        back();
        assertRows(buses, "225G");

        activity.showStopFrag(DbManager.getInstance().searchStops("08057").get(0));
        idle();
        selectMenu(R.id.menu_favorite);
        assertTrue(menu().findItem(R.id.menu_favorite).isChecked());
        back();
        assertRows(stops, "08057");
    }

    private <T extends View> T onTab(int tab, int id) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(id);
    }

    /** The list's rows once the filter has published, stops sorted (their query has no order). */
    private static void assertRows(ListView list, String... expected) {
        // Filtering publishes asynchronously; idling lets the adapter take the result first.
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof Bus ? ((Bus) item).getNo() : ((Stop) item).getNo());
        }
        // Only stop rows are sorted; bus rows are compared in the order the list shows them.
        if (list.getId() == R.id.stop_list_lv) {
            Collections.sort(rows);
        }
        assertEquals(Arrays.asList(expected), rows);
    }
}

