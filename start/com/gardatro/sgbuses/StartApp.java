package com.gardatro.sgbuses;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import datamall.BusArrivalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.ZoneId;

/**
 * The start, not a test: Robolectric plays the host and starts MainActivity with the DataMall
 * stand-in serving, waits past the first-start data load, prints what the first screen shows and
 * writes a PNG of the window to target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before the activity so the first-start load finds it serving; the finally stops
        // it even when a step throws.
        BusArrivalServer server = BusArrivalServer.start(app.getResources().openRawResource(R.raw.bus_routes),
                ZoneId.of("Asia/Singapore"));
        try {
            // the user grants the location permission the start asks for
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.pager);
            // Waits up to 400 × 50 ms = 20 s for the adapter, idling the main looper so work
            // posted from the load runs. If the adapter stays null, getCount() below throws.
            for (int i = 0; i < 400 && pager.getAdapter() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A further 20 × 50 ms = 1 s lets the pages run what they post once the adapter is
            // set.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            StringBuilder tabs = new StringBuilder("Tabs:");
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                // The current tab prints as " [Home]" and the others as "  Stop ", so every title
                // takes the same width.
                tabs.append(i == pager.getCurrentItem() ? " [" : "  ").append(pager.getAdapter().getPageTitle(i))
                        .append(i == pager.getCurrentItem() ? "]" : " ");
            }
            System.out.println(tabs);
            ExpandableListView favoriteLv = activity.findViewById(R.id.favorite_lv);
            System.out.println("Home: " + favoriteLv.getExpandableListAdapter().getGroupCount() + " favourite stops");
            for (int g = 0; g < favoriteLv.getExpandableListAdapter().getGroupCount(); g++) {
                System.out.println("  " + favoriteLv.getExpandableListAdapter().getGroup(g));
            }
            View window = activity.getWindow().getDecorView();
            // createBitmap throws when the window is 0 wide or high. NATIVE graphics mode makes
            // draw() give real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
