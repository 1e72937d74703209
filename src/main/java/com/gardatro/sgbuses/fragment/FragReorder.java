package com.gardatro.sgbuses.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.view.ItemReorderStopAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user drag favourite stops into a new order. saveStopsOrder writes the positions back as
 * order ids.
 */
public class FragReorder extends Fragment {

    private static final String TAG = "FragReorder";

    private DragSortListView listView;
    private ItemReorderStopAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.d(TAG,"onCreateView()");

        View rootV                      = inflater.inflate(R.layout.frag_reorder, container, false);

        List<Stop> stopList             = new ArrayList<>();
        List<StopBus> stopBusList       = DbManager.getInstance().getFavoriteStopBuses();
        for (StopBus stopBus: stopBusList) {
            Stop stop = stopBus.getStop();
            DbManager.getInstance().refresh(stop);

            // Several favourite buses can share a stop, so each stop is listed once. This relies
            // on Stop's equals to find repeats.
            if(!stopList.contains(stop)){
                stopList.add(stop);
            }
        }
        Collections.sort(stopList, new Comparator<Stop>() {
            @Override
            public int compare(Stop stop1, Stop stop2) {
                // Sorting by subtraction is correct only while the order ids stay small, since
                // large values of opposite sign overflow.
                return stop1.getOrderId() - stop2.getOrderId();
            }
        });

        listView = rootV.findViewById(android.R.id.list);
        adapter  = new ItemReorderStopAdapter(getActivity(), R.layout.item_reorder_stop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }

        adapter.addAll(stopList);
        listView.setAdapter(adapter);
        listView.setDropListener(onItemDropListener);
        listView.setDragEnabled(true);

        return rootV;
    }

    private DragSortListView.DropListener onItemDropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                Stop item = adapter.getItem(from);
                adapter.remove(item);
                adapter.insert(item, to);
                // The check state is moved along with the item so selection follows the dragged
                // row.
                listView.moveCheckState(from, to);
            }
        }
    };

    /**
     * Each changed stop takes its list position, from 0 upward, as its order id, and only changed
     * stops are saved. Returns false when nothing moved or the view is gone.
     */
    public boolean saveStopsOrder(){
        boolean isChanged = false;
        if(adapter!=null){
            for (int i = 0; i < adapter.getCount(); i++) {
                Stop item = adapter.getItem(i);
                if(item!=null && i!=item.getOrderId()){
                    item.setOrderId(i);
                    DbManager.getInstance().persistStop(item);
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }

    @Override
    public void onDestroyView() {
        L.d(TAG,"onDestroyView()");
        listView    = null;
        adapter     = null;

        super.onDestroyView();
    }
}
