package com.gardatro.sgbuses;

import static com.gardatro.sgbuses.util.FormatUtils.getBusLoad;
import static com.gardatro.sgbuses.util.FormatUtils.getNextTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.service.BusArrivingService;
import com.gardatro.sgbuses.util.DataApi;

import datamall.BusArrivalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneOffset;
import java.util.Objects;

public class MonitorTest extends AppTest {
    /**
     * Minutes the arrival server's clock runs ahead of UTC, kept so clock can step on from it.
     */
    private int offset;

    @Test
    public void monitorFromHomeWatchesTheBusUntilItComes() throws Exception {
        BusServiceEle served = homeWithBusAt(12 * 60, 300);
        Spinner minutes = openMonitorDialog();
        // One entry per whole minute up to the third bus, e.g. a third bus in 1250 s gives 20
        // entries.
        assertEquals(getNextTime(served, 3) / 60, minutes.getCount());
        minutes.setSelection(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ServiceController<BusArrivingService> service = deliver(BusArrivingService.class, null);
        waitUntil(() -> extra(Notification.EXTRA_TEXT) != null);
        String load = getBusLoad(served, 1);
        assertTrue(extra(Notification.EXTRA_TEXT).matches("Bus 100 in \\d+ min \\(" + load + "\\)\n"));
        TextView busNo = busNo();
        assertEquals(Color.parseColor("#a5905c"), ((ColorDrawable) ((View) busNo.getParent()).getBackground()).getColor());
        Spanned label = (Spanned) busNo.getText();
        assertEquals("1002", label.toString());
        // The last character of "1002" is superscript, starting at index 3.
        assertEquals(3, label.getSpanStart(label.getSpans(0, 4, SuperscriptSpan.class)[0]));

        // the stand-in's clock moves on until the bus is within the 2 minutes
        clock(offset + getNextTime(served("09022", "100"), 1) / 60 - 1);
        String title = activity.getString(R.string.monitor_noti_title, "100", 2, load);
        // the next poll, 10 s on
        idleFor(10000);
        waitUntil(() -> title.equals(extra(Notification.EXTRA_TITLE)));
        assertEquals(activity.getString(R.string.monitor_noti_content, "100", "Orchard Gateway"), extra(Notification.EXTRA_TEXT));
        // When the bus comes, the foreground service stops and the label drops its superscript.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals("100", busNo.getText().toString());
    }

    @Test
    public void monitorDialogOffersMinutesAndConfirmsLaterBuses() throws Exception {
        // in the evening buses come every 12 minutes, so the third is more than 30 minutes away
        BusServiceEle served = homeWithBusAt(20 * 60, 420);
        int bus1 = getNextTime(served, 1);
        int bus2 = getNextTime(served, 2);
        int bus3 = getNextTime(served, 3);

        Spinner minutes = openMonitorDialog();
        // 30 entries although the third bus is further away.
        assertEquals(30, minutes.getCount());
        minutes.setSelection(29);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A choice beyond the first bus's time asks for confirmation, naming the minutes to the
        // bus then watched.
        assertEquals(activity.getString(R.string.monitor_dialog_reminder_message_sub_bus, bus3 / 60), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        StopBus added = addedMonitor();
        assertEquals(3, added.monitorBusSeq);
        // preBusArrTime falls in the same minute as the bus before the watched one.
        assertEquals(bus2 / 60, added.preBusArrTime / 60);

        // one minute more than the first bus needs
        openMonitorDialog().setSelection(bus1 / 60);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.monitor_dialog_reminder_message_sub_bus, bus2 / 60), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        added = addedMonitor();
        assertEquals(2, added.monitorBusSeq);
        assertEquals(bus1 / 60, added.preBusArrTime / 60);

        // Minute 0 needs the first bus only and adds with no confirmation.
        openMonitorDialog().setSelection(0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, addedMonitor().monitorBusSeq);

        // at night no bus is known: five minutes on offer, and the first bus is watched
        clock(offset + 7 * 60);
        // a tap on the row refreshes its times
        ExpandableListView list = activity.findViewById(R.id.favorite_lv);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        waitUntil(() -> "N.A".equals(((TextView) list.getChildAt(1).findViewById(R.id.item_nextbus_time_tv)).getText().toString()));
        minutes = openMonitorDialog();
        assertEquals(5, minutes.getCount());
        minutes.setSelection(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, addedMonitor().monitorBusSeq);
    }

    @Test
    public void serviceWatchesTheChosenBusAndAlertsWithinTheMargin() throws Exception {
        startApp();
        // Each pair has its monitorBusSeq in seq and the index of the bus to watch in watched; the
        // notification lists them in this order.
        String[][] stopBuses = {{"09022", "10"}, {"08031", "10"}, {"08057", "10"}, {"08041", "10"}, {"09022", "100"}, {"08031", "100"}};
        int[] seq = {1, 2, 2, 3, 3, 3};
        int[] watched = {1, 2, 1, 3, 2, 1};
        StringBuilder expected = new StringBuilder();
        // Keeps time / 60 the same between building the expected text and the service writing it.
        steadyMinute();
        for (int i = 0; i < seq.length; i++) {
            // The favourite id is the bus number with "1" appended.
            StopBus stopBus = favourite(stopBuses[i][0], stopBuses[i][1] + "1");
            BusServiceEle served = served(stopBuses[i][0], stopBuses[i][1]);
            int time = getNextTime(served, watched[i]);
            stopBus.monitorBusSeq = seq[i];
            // by preBusArrTime the buses before the watched one have come, it has not
            stopBus.preBusArrTime = watched[i] == 1 ? time - 10 : getNextTime(served, watched[i] - 1) + 10;
            // 60 s before the bus: outside the 45 s margin
            stopBus.alertTime = time - 60;
            BusArrivingService.addMonitor(activity, stopBus);
            expected.append(activity.getString(R.string.monitor_noti_title, stopBuses[i][1], time / 60,
                    getBusLoad(served, watched[i]))).append('\n');
        }
        ServiceController<BusArrivingService> service = deliver(BusArrivingService.class, null);
        waitUntil(() -> extra(Notification.EXTRA_TEXT) != null);
        assertEquals(expected.toString(), extra(Notification.EXTRA_TEXT));

        // The notification's first action stops monitoring: the foreground stops and the
        // notification goes.
        notification().actions[0].actionIntent.send();
        deliver(BusArrivingService.class, service);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(notification());

        steadyMinute();
        StopBus due = favourite("08057", "1001");
        due.monitorBusSeq = 1;
        // 30 s before the bus: inside the margin
        due.alertTime = getNextTime(served("08057", "100"), 1) - 30;
        BusArrivingService.addMonitor(activity, due);
        deliver(BusArrivingService.class, service);
        String title = activity.getString(R.string.monitor_noti_title, "100", due.alertTime / 60, getBusLoad(served("08057", "100"), 1));
        waitUntil(() -> title.equals(extra(Notification.EXTRA_TITLE)));
        assertEquals(activity.getString(R.string.monitor_noti_content, "100", "Dhoby Ghaut Stn"), extra(Notification.EXTRA_TEXT));
    }

    /** Taps the first favourite's bus number; the minutes of the monitor dialog that opens. */
    private Spinner openMonitorDialog() {
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        busNo().performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.monitor_add_spin);
    }

    /** The stop-bus of the last monitor the app asked to add since the last call, or null. */
    private static StopBus addedMonitor() {
        StopBus added = null;
        // Drains every started-service intent and keeps the last add, so earlier ones do not leak
        // into the next call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("ACTION_MONITOR_ADD".equals(intent.getAction())) {
                added = (StopBus) intent.getSerializableExtra(BusArrivingService.INTENT_STOP_BUS);
            }
        }
        return added;
    }

    private Notification notification() {
        // 123 is the notification id looked up for the service's notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(123);
    }

    private String extra(String key) {
        Notification notification = notification();
        // A missing extra stays null instead of becoming "null".
        return notification == null ? null : Objects.toString(notification.extras.getCharSequence(key), null);
    }

    /** Restarts the DataMall stand-in with its wall clock the given minutes ahead of UTC. */
    private void clock(int minutes) throws Exception {
        // The server is stopped before a new one starts with the new clock.
        server.stop();
        offset = minutes;
        server = BusArrivalServer.start(app.getResources().openRawResource(R.raw.bus_routes), ZoneOffset.ofTotalSeconds(minutes * 60));
    }

    /**
     * Home with bus 100 at Orchard Gateway, the stand-in's clock at about the given minute of the
     * day, then on until that bus comes in more than minSecs; what it serves.
     */
    private BusServiceEle homeWithBusAt(int minuteOfDay, int minSecs) throws Exception {
        startApp();
        favourite("09022", "1001");
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset lies in [-720, 720), e.g. minute 720 with UTC at minute 100 gives
        // floorMod(1340, 1440) - 720 = 620.
        clock(Math.floorMod(minuteOfDay - utcMinute + 720, 1440) - 720);
        // Steps one minute at a time until the first bus is more than minSecs away.
        while (getNextTime(served("09022", "100"), 1) <= minSecs) {
            clock(offset + 1);
        }
        // Pausing and resuming reloads home against the server's new clock.
        controller.pause().resume();
        waitUntil(() -> ((ExpandableListView) activity.findViewById(R.id.favorite_lv)).getChildCount() == 2);
        steadyMinute();
        return served("09022", "100");
    }

    private TextView busNo() {
        return ((ExpandableListView) activity.findViewById(R.id.favorite_lv)).getChildAt(1).findViewById(R.id.item_bus_no_tv);
    }

    /** Waits until the minute has 20 s to run; buses come on whole minutes, so minutes to them hold so long. */
    private static void steadyMinute() throws InterruptedException {
        // From second 40 on, wait for the next minute.
        while (System.currentTimeMillis() / 1000 % 60 >= 40) {
            Thread.sleep(100);
        }
    }

    private static BusServiceEle served(String stopNo, String busNo) throws Exception {
        return DataApi.queryBusArrival(stopNo, busNo).getServices().get(0);
    }
}
