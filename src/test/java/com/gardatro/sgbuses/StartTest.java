package com.gardatro.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.viewpager.widget.ViewPager;

import com.gardatro.lib.utils.CfManager;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.util.AppConstants;
import com.gardatro.sgbuses.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

/**
 * The first start is checked on a fresh install, with no data version stored yet.
 */
public class StartTest extends AppTest {

    @Test
    public void firstStartFillsTheDataAndShowsFourTabs() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup() has already run onCreate to onResume, so the permission request is made by then.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        ViewPager pager = activity.findViewById(R.id.pager);
        // The adapter can still be null right after setup(), and getCount() below would then
        // throw.
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("Stop", pager.getAdapter().getPageTitle(3));
        // 0 is the fallback for a version that was never stored, so a load that failed to record
        // it fails here.
        assertEquals(AppConstants.DATA_VERSION, CfManager.getInstance().getPrefValue(AppConstants.PREF_DATA_VERSION, 0));
        assertEquals(6, DbManager.getInstance().getStopsByRoute("10", 1).size());
        // Route files are named route-direction: route 10, direction 1 gives 10-1.json.
        assertTrue(new File(AppUtils.getInstance().getRoutesFolder(), "10-1.json").exists());
    }
}
