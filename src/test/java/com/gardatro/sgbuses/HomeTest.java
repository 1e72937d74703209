package com.gardatro.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.fragment.FragBusTiming;
import com.gardatro.sgbuses.fragment.FragStop;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.util.AppConstants;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class HomeTest extends AppTest {

    @Test
    public void homeGroupsFavouritesByStopWithLiveTimesAndKeepsCollapsed() throws Exception {
        startApp();
        favourite("08057", "101");
        favourite("08057", "1001");
        favourite("09022", "1001");
        // With the server failing, resuming still refreshes; the toast shows the refresh finished,
        // and rows are drawn from the database alone.
        server.setFailing(true);
        controller.pause().resume();
        waitUntil(() -> "Error to update, please check your network.".equals(ShadowToast.getTextOfLatestToast()));
        ExpandableListView list = activity.findViewById(R.id.favorite_lv);
        // Flat positions: stop group 0 with its two buses at 1 and 2, then group 1 at 3 with its
        // bus at 4.
        assertEquals("Dhoby Ghaut Stn", text(list, 0, R.id.title_tv));
        assertEquals("10", text(list, 1, R.id.item_bus_no_tv));
        assertEquals("Orchard Gateway", text(list, 3, R.id.title_tv));

        // With no time loaded, tapping the bus number gives this toast instead of the monitor
        // dialog.
        row(list, 1).findViewById(R.id.item_bus_no_tv).performClick();
        waitUntil(() -> activity.getString(R.string.monitor_toast_bus_nio).equals(ShadowToast.getTextOfLatestToast()));

        server.setFailing(false);
        // Clicking one bus row refreshes only that row, so row 1 keeps its grey background.
        list.performItemClick(row(list, 4), 4, list.getItemIdAtPosition(4));
        waitUntil(() -> timeColour(list, 4) != Color.GRAY);
        assertEquals(Color.GRAY, timeColour(list, 1));

        // The pull-down refreshes every row of every group.
        swipe(activity.findViewById(R.id.bus_srl));
        waitUntil(() -> timeColour(list, 1) != Color.GRAY && timeColour(list, 2) != Color.GRAY);
        assertTrue(text(list, 1, R.id.item_nextbus_time_tv).matches("\\d+ min|Arr"));

        // Clicking a group header collapses it, and the collapsed state must survive a full
        // restart.
        list.performItemClick(row(list, 3), 3, list.getItemIdAtPosition(3));
        assertFalse(list.isGroupExpanded(1));
        controller.pause().stop().destroy();
        startApp();
        ExpandableListView list2 = activity.findViewById(R.id.favorite_lv);
        // Groups load asynchronously after the restart, so wait for both before checking
        // expansion.
        waitUntil(() -> list2.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(list2.isGroupExpanded(0));
        assertFalse(list2.isGroupExpanded(1));
    }

    @Test
    public void homeRowsRenameOpenScreensAndUnfavourite() {
        startApp();
        favourite("08057", "101");
        favourite("09022", "1001");
        controller.pause().resume();
        ExpandableListView list = activity.findViewById(R.id.favorite_lv);
        waitUntil(() -> list.getChildCount() == 4);

        View group = row(list, 0);
        long t = SystemClock.uptimeMillis();
        // Down, 1000 ms idle, then up at the same point makes a long press, which opens the rename
        // dialog.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, group.getTop() + 10, 0));
        idleFor(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, group.getTop() + 10, 0));
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("Dhoby Ghaut Stn", name.getText().toString());
        name.setText("Work");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Work", text(list, 0, R.id.title_tv));
        // refresh rereads the row, so the check is on the stored name and not the object in
        // memory.
        Stop saved = DbManager.getInstance().getFavoriteStopBuses().get(0).getStop();
        DbManager.getInstance().refresh(saved);
        assertEquals("Work", saved.getBookmarkName());

        row(list, 0).findViewById(R.id.item_stop_icon_iv).performClick();
        idle();
        android.app.Fragment detail = activity.getFragmentManager().findFragmentById(R.id.detail_fl);
        assertTrue(detail instanceof FragStop);
        assertEquals("08057", ((Stop) detail.getArguments().getSerializable(AppConstants.BUNDLE_STOP)).getNo());
        back();
        row(list, 1).findViewById(R.id.item_map_icon_tv).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.detail_fl) instanceof FragBusTiming);
        back();

        // Removing the only bus of the first stop drops its whole group, moving Orchard Gateway to
        // the top.
        row(list, 1).findViewById(R.id.item_bus_icon_tv).performClick();
        assertEquals(activity.getString(R.string.str_favorite_remove), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Orchard Gateway", text(list, 0, R.id.title_tv));
        assertEquals(1, DbManager.getInstance().getFavoriteStopBuses().size());
    }

    @Test
    public void reorderedStopsAreSavedAndHomeFollows() {
        startApp();
        favourite("08057", "101");
        favourite("09022", "1001");
        favourite("07241", "1001");
        controller.pause().resume();
        ExpandableListView list = activity.findViewById(R.id.favorite_lv);
        // Three groups with one bus each make six flat rows.
        waitUntil(() -> list.getChildCount() == 6);
        assertEquals("Dhoby Ghaut Stn", text(list, 0, R.id.title_tv));

        selectMenu(R.id.menu_reorder);
        DragSortListView stops = activity.findViewById(android.R.id.list);
        // what a drag from the first row to the last ends in
        stops.moveItem(0, 2);
        back();
        // Groups sit at flat positions 0, 2 and 4, each followed by its one bus.
        assertEquals("Orchard Gateway", text(list, 0, R.id.title_tv));
        assertEquals("Rochor Ctr", text(list, 2, R.id.title_tv));
        assertEquals("Dhoby Ghaut Stn", text(list, 4, R.id.title_tv));
    }

    private static View row(ExpandableListView list, int flatPosition) {
        // getChildAt counts from the first visible row, not from the top of the list.
        return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
    }

    private static String text(ExpandableListView list, int flatPosition, int id) {
        return ((TextView) row(list, flatPosition).findViewById(id)).getText().toString();
    }

    private static int timeColour(ExpandableListView list, int flatPosition) {
        // The time label's background is grey until a time has loaded for that row.
        return ((ColorDrawable) row(list, flatPosition).findViewById(R.id.item_nextbus_time_tv).getBackground()).getColor();
    }

    /** A pull-down ends in this call once the spinner settles, which is not drawn here. */
    private static void swipe(SwipeRefreshLayout layout) throws Exception {
        // Reflection on a private field: a rename inside SwipeRefreshLayout breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
