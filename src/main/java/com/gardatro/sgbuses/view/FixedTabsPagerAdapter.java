package com.gardatro.sgbuses.view;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.fragment.FragBookmark;
import com.gardatro.sgbuses.fragment.FragNearbyMap;
import com.gardatro.sgbuses.fragment.FragRouteList;
import com.gardatro.sgbuses.fragment.FragStopList;

/**
 * Adapter for the four fixed main tabs. Each fragment is created once in the constructor and
 * returned for its position.
 */
public class FixedTabsPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private Fragment bookmarkFrag;
    private Fragment nearbyFrag;
    private Fragment routeListFrag;
    private Fragment stopListFrag;

    public FixedTabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        this.bookmarkFrag = new FragBookmark();
        this.nearbyFrag = new FragNearbyMap();
        this.routeListFrag = new FragRouteList();
        this.stopListFrag = new FragStopList();
    }

    /**
     * These getters return the fragments built here. After the fragment manager restores its state
     * they may not be the fragments on screen.
     */
    public FragBookmark getFragBookmark() {
        return (FragBookmark) bookmarkFrag;
    }

    public FragRouteList getFragRouteList() {
        return (FragRouteList) routeListFrag;
    }

    public FragStopList getFragStopList() {
        return (FragStopList) stopListFrag;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        // The positions must match getPageTitle and getCount. An unknown position returns null.
        switch (position) {
            case 0:
                frag = bookmarkFrag;
                break;
            case 1:
                frag = nearbyFrag;
                break;
            case 2:
                frag = routeListFrag;
                break;
            case 3:
                frag = stopListFrag;
                break;
        }
        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.title_home);
            case 1:
                return context.getString(R.string.title_map);
            case 2:
                return context.getString(R.string.title_bus);
            case 3:
                return context.getString(R.string.title_stop);
        }
        // Any position outside 0 to 3 gets an empty title.
        return "";
    }

    @Override
    public int getCount() {
        return 4;
    }


}
