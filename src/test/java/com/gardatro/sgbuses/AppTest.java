package com.gardatro.sgbuses;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.gardatro.lib.utils.CfManager;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.util.AppUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import datamall.BusArrivalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host does: the DataMall stand-in serving (its wall clock put at about noon,
 * inside every service's hours), MainActivity started past its first data load. Helpers act as the
 * user (menus, dialogs) and as the host (looper, services).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected BusArrivalServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // the app's singletons outlive a test's application; each test starts afresh
        for (Class<?> c : new Class<?>[]{DbManager.class, AppUtils.class, CfManager.class}) {
            // Each of these classes keeps its singleton in a static field named "instance";
            // renaming that field breaks every test here.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Minutes past midnight UTC. The offset puts the server's clock at 12:00: at 14:30 UTC,
        // minute 870, the offset is -150 minutes. It stays within ±12 h, inside ZoneOffset's ±18
        // h.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        server = BusArrivalServer.start(app.getResources().openRawResource(R.raw.bus_routes),
                ZoneOffset.ofTotalSeconds((12 * 60 - utcMinute) * 60));
    }

    @After
    public void stopServer() {
        // Null when the test never started the app.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Starts the app with the location permission granted and waits for the tabs. */
    protected MainActivity startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        final ViewPager pager = activity.findViewById(R.id.pager);
        // The adapter is set once the first data load ends, so its presence marks that point.
        waitUntil(() -> pager.getAdapter() != null);
        idle();
        return activity;
    }

    /** Runs what the main looper has, background work included, for about the given time. */
    protected static void idleFor(long millis) {
        // Each pass runs 100 ms of looper time and sleeps 20 ms of real time, so background
        // threads can post their results. The loop ends by the wall clock.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    protected static void idle() {
        idleFor(300);
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // At most 300 passes of 100 ms looper time and a 30 ms sleep, about 9 s of real time,
        // before the final check fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(30);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The user's back. */
    protected void back() {
        activity.onBackPressed();
        idle();
    }

    /** The options menu as the action bar would build and prepare it now. */
    protected Menu menu() {
        // Built afresh on each call, so item visibility reflects the activity's state at that
        // moment.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps a menu item, which must be showing. */
    protected void selectMenu(int id) {
        MenuItem item = menu().findItem(id);
        assertTrue(item.getTitle() + " not shown", item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog shown last. */
    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both AlertDialog kinds, and each has its own getButton.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** The map of a MapView, as its getMapAsync hands it over. */
    protected static GoogleMap mapOf(MapView mapView) {
        final GoogleMap[] map = new GoogleMap[1];
        // The callback may arrive on a later looper pass.
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** The host's part of the app's startService calls: each Intent for the service is run. */
    protected static <T extends Service> ServiceController<T> deliver(Class<T> cls, ServiceController<T> controller) {
        // Drains every pending start; Intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getClassName().equals(cls.getName())) {
                continue;
            }
            // the Intent crosses a Parcel on its way through the system, so the service gets copies
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The first delivery creates the service. Later ones reuse it, so its state carries
            // over.
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        idle();
        return controller;
    }

    /** Marks a stop's bus as a favourite, as the stop screen's star does. */
    protected static StopBus favourite(String stopNo, String busId) {
        // Only the keys are set; getStopBus finds the row by stop number and bus id.
        Stop stop = new Stop();
        stop.setNo(stopNo);
        Bus bus = new Bus();
        bus.setId(busId);
        StopBus stopBus = DbManager.getInstance().getStopBus(stop, bus);
        stopBus.setFavorite(true);
        DbManager.getInstance().persistStopBus(stopBus);
        return stopBus;
    }
}
