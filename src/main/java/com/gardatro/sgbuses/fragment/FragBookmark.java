package com.gardatro.sgbuses.fragment;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusArrivalEle;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.service.BusArrivingService;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.view.ItemFavoriteStopAdapter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragBookmark extends Fragment implements View.OnClickListener{

    private static final String TAG = "FragBookmark";
    /**
     * Receives lists of monitored StopBus objects through IncomingHandler. Other components get
     * this channel through getMessenger().
     */
    private Messenger inMessenger = new Messenger(new IncomingHandler(this));

    private List<StopBus> favStopBusList;

    /**
     * Favorite buses grouped by stop.
     */
    private Map<Stop, List<StopBus>> stopBusMap;
    /**
     * Keyed by StopBus id and filled by QueryBusTimeTask. The adapter reads it to show arrival
     * times.
     */
    private SparseArray<BusServiceEle> busServiceMap;
    private ItemFavoriteStopAdapter adapter;
    private ExpandableListView favoriteLv;
    private SwipeRefreshLayout busSrl;

    private DialogAddMonitor addMonitorDialog;

    public FragBookmark() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate Starts.");
        favStopBusList = new ArrayList<>();
        stopBusMap = new LinkedHashMap<>();
        busServiceMap = new SparseArray<>();
        // The adapter keeps references to these exact map instances. Code elsewhere therefore
        // clears and refills them rather than replacing them.
        adapter = new ItemFavoriteStopAdapter(getActivity(), stopBusMap, busServiceMap, this);
        L.d(TAG, "onCreate Ends.");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView Starts.");
        final View rootView = inflater.inflate(R.layout.frag_bookmark, container, false);

        // init buttons
        busSrl = rootView.findViewById(R.id.bus_srl);
        favoriteLv = rootView.findViewById(R.id.favorite_lv);
        favoriteLv.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            favoriteLv.setNestedScrollingEnabled(true);
        }

        favoriteLv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                L.d(TAG, "onChildClick()");
                StopBus stopBus = (StopBus) adapter.getChild(groupPosition, childPosition);
                update(stopBus);
                return true;
            }
        });

        favoriteLv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                L.d(TAG, "onGroupCollapse() groupPosition:"+groupPosition);
                Stop stop = (Stop) adapter.getGroup(groupPosition);
                if (stop != null){
                    stop.setCollapsed(true);
                    DbManager.getInstance().persistStop(stop);
                }
            }
        });

        favoriteLv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                Stop stop = (Stop) adapter.getGroup(groupPosition);
                if (stop != null){
                    stop.setCollapsed(false);
                    DbManager.getInstance().persistStop(stop);
                }
            }
        });

        favoriteLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only group rows, which are stops, respond to a long press by opening the rename
                // dialog. Child rows return false and the event passes on.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    L.d(TAG, "onItemLongClick() ITEM_TYPE_GROUP");
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    Stop stop = (Stop) adapter.getGroup(groupPosition);
                    if (stop != null){
                        showTextDialog(stop);
                        return true;
                    }
                }else {
                    return false;
                }
                return false;
            }
        });

        expandAll();

        busSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAllData();
            }
        });

        L.d(TAG, "onCreateView Ends.");
        return rootView;
    }


    /**
     * Applies each stop's saved collapsed flag to the list. getGroup is cast to Stop and is
     * expected to be non-null here.
     */
    private void expandAll() {
        if ( favoriteLv != null && adapter != null){
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                Stop stop = (Stop) adapter.getGroup(i);
                if (stop.isCollapsed()){
                    favoriteLv.collapseGroup(i);
                }else{
                    favoriteLv.expandGroup(i);
                }
            }
        }
    }

    public void updateList(boolean refreshTimingData) {
        L.d(TAG, "updateList() refreshTimingData:"+refreshTimingData);

        if (stopBusMap == null){
            return;
        }
        // The list is rebuilt only if the favorite count differs or the database flag reports a
        // change. An edit that keeps the same count goes unnoticed unless that flag is set.
        List<StopBus> newStopBusList = DbManager.getInstance().getFavoriteStopBuses();
        boolean favStopBusListChanged = DbManager.getInstance().isFavStopBusListChanged();

        // refresh list && get all stop Bus
        if (newStopBusList.size() != favStopBusList.size() || favStopBusListChanged){
            //rewrite all
            favStopBusList.clear();
            favStopBusList.addAll(newStopBusList);

            stopBusMap.clear();
            List<StopBus> tempList;
            for (StopBus stopBus: favStopBusList){
                if (stopBus != null){
                    DbManager.getInstance().refresh(stopBus.getStop());
                    DbManager.getInstance().refresh(stopBus.getBus());
                    // Grouping depends on Stop equality, so buses at the same stop share one list.
                    // LinkedHashMap keeps the insertion order.
                    tempList = stopBusMap.get(stopBus.getStop());
                    if (tempList == null) {
                        tempList = new ArrayList<>();
                        stopBusMap.put(stopBus.getStop(), tempList);
                    }
                    tempList.add(stopBus);
                }

            }


            if (stopBusMap != null){
                // sort map
                List<Map.Entry<Stop, List<StopBus>>> list = new ArrayList<>(stopBusMap.entrySet());
                // sort by orderId
                Collections.sort(list, new Comparator<Map.Entry<Stop, List<StopBus>>>() {
                    @Override
                    public int compare(Map.Entry<Stop, List<StopBus>> o1, Map.Entry<Stop, List<StopBus>> o2) {
                        Stop stop1 = o1.getKey();
                        Stop stop2 = o2.getKey();
                        return stop1.getOrderId()-stop2.getOrderId();
                    }
                });
                // A LinkedHashMap iterates in insertion order, so re-inserting the sorted entries
                // is what makes the adapter show stops in that order.
                stopBusMap.clear();
                for (Map.Entry<Stop, List<StopBus>> entry: list){
                    stopBusMap.put(entry.getKey(), entry.getValue());
                }
            }

            if (refreshTimingData && busSrl != null){
                expandAll();
                // Posted so the refresh indicator is turned on after the view is laid out.
                // doneUpdateAllData turns it off once the query finishes.
                busSrl.post(new Runnable() {
                    @Override
                    public void run() {
                        // updateAllData stops the refreshing once done
                        if (busSrl != null){
                            busSrl.setRefreshing(true);
                        }
                    }
                });
                updateAllData();
            }else{
                doneUpdateAllData();
            }

            // Cleared only after a rebuild, so a pending change still triggers a rebuild on the
            // next call.
            DbManager.getInstance().setFavStopBusListChanged(false);

        }

    }

    private void update(StopBus stopBus){
        if (stopBus != null){
            unmarkAll();
            stopBus.setUpdating(true);
            adapter.notifyDataSetChanged();
            if (stopBus.getBus()!=null){
                L.d(TAG, "bus no."+stopBus.getBus().getNo());
            }
            // Marks only this entry as updating. The task's onPostExecute calls doneUpdateAllData,
            // which clears every mark.
            new QueryBusTimeTask(FragBookmark.this).execute(stopBus);
        }
    }

    private void updateAllData() {
        markAll();
        adapter.notifyDataSetChanged();
        // Queries every favorite in one background task. That single task's completion ends the
        // refresh spinner.
        new QueryBusTimeTask(FragBookmark.this).execute(favStopBusList.toArray(new StopBus[0]));
    }

    private void doneUpdateAllData() {
        if (busSrl != null && busSrl.isRefreshing()){
            busSrl.setRefreshing(false);
        }
        unmarkAll();
        adapter.notifyDataSetChanged();
        expandAll();
    }

    private void unmarkAll(){
        for (StopBus stopBus:favStopBusList){
            if (stopBus != null){
                stopBus.setUpdating(false);
            }
        }
    }

    private void markAll(){
        for (StopBus stopBus:favStopBusList){
            if (stopBus != null){
                stopBus.setUpdating(true);
            }
        }
    }


    @Override
    public void onClick(View view){
        int viewId = view.getId();
        Object tag = view.getTag();

        if (tag != null){
            if (tag instanceof StopBus){
                StopBus data = (StopBus) tag;
                if (viewId == R.id.item_bus_icon_tv){
                    unfavorite(data);
                }else if (viewId == R.id.item_map_icon_tv){
                    ((MainActivity)getActivity()).showBusTimingFrag(data);
                }else if (viewId == R.id.item_bus_no_tv){
                    notiAlert(data);
                }
            } else if (tag instanceof Stop){
                if (viewId == R.id.item_stop_icon_iv) {
                    Stop data = (Stop) tag;
                    ((MainActivity) getActivity()).showStopFrag(data);
                }
            }
        }
    }

    private void notiAlert(StopBus data) {
        L.d(TAG, "notiAlert()");
        // A second tap removes an active monitor. Otherwise fresh timing is fetched first, and the
        // dialog opens only after the query returns.
        if (data.isMonitoring()){
            BusArrivingService.removeMonitor(getActivity(), data);
            Toast toast = Toast.makeText(getActivity(), R.string.monitor_toast_stop_monitor, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }else{
            unmarkAll();
            data.setUpdating(true);
            adapter.notifyDataSetChanged();
            // Passing data as well makes onPostExecute open the monitor dialog for this entry.
            new QueryBusTimeTask(FragBookmark.this, data).execute(data);
        }
    }

    /**
     * Show the alert dialog fragment with the queried bus service.
     */
    private void showAlertDialog(StopBus data) {
        L.d(TAG, "showAlertDialog()");
        if (data != null && getActivity() != null){
            // init dialog
            addAlert(busServiceMap.get(data.getId()), data);
        }
    }

    /**
     * Every favorite is reset to not monitoring, then the received list switches monitoring back
     * on by id. Favorites missing from the list end up unmonitored. When there are no favorites,
     * nothing changes.
     */
    public void updateMonitorList(List<StopBus> stopBusList){
        L.d(TAG, "updateMonitorList()");
        if (favStopBusList != null && favStopBusList.size() > 0){
            // clear monitor first
            for(StopBus stopBus: favStopBusList){
                stopBus.setMonitoring(false);
            }

            if (stopBusList != null && stopBusList.size() > 0){
                // update new data.
                for(StopBus stopBus: stopBusList){
                    StopBus origStopBus = AppUtils.getStopBusById(stopBus.getId(), favStopBusList);
                    if (origStopBus != null) {
                        origStopBus.setMonitoring(stopBus.isMonitoring());
                        origStopBus.alertTime = stopBus.alertTime;
                    }
                }
            }

            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void unfavorite(final StopBus data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_warning)
                .setMessage(R.string.str_favorite_remove)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                data.setFavorite(false);
                DbManager.getInstance().persistStopBus(data);
                // Passing false rebuilds the list without refetching arrival times.
                updateList(false);
            }
        });
        builder.show();
    }


    public void addAlert(BusServiceEle busServiceEle, StopBus stopBus){

        L.d(TAG, "addAlert()");

        if (busServiceEle == null || getActivity() == null){
            Toast toast = Toast.makeText(getContext(), R.string.monitor_toast_bus_nio, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }else{
            FragmentManager fm = getActivity().getFragmentManager();
            // Any previous monitor dialog is removed first so that only one stays under this tag.
            android.app.Fragment prev = fm.findFragmentByTag("dialog_bus_monitor");
            if (prev != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(prev);
                ft.commit();
            }

            DialogAddMonitor monitorDialog = DialogAddMonitor.newInstance(stopBus, busServiceEle);
            // show() can throw depending on the fragment manager's state. The error is recorded,
            // and the app carries on without the dialog.
            try{
                monitorDialog.show(fm, "dialog_bus_monitor");
            }catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        L.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG, "onResume Starts.");
        // check whether the favorite list has changed
        updateList(true);
    }


    @Override
    public void onPause() {
        L.d(TAG, "onPause Starts.");
        super.onPause();
    }


    @Override
    public void onDestroyView() {
        L.d(TAG, "onDestroyView.");

        // The collections are emptied rather than set to null because the adapter still holds
        // them. An empty favStopBusList also makes the next updateList call rebuild the list.
        busSrl = null;
        favoriteLv = null;
        favStopBusList.clear();
        stopBusMap.clear();
        busServiceMap.clear();


        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy().");

        // Set to null only here. updateList checks for a null stopBusMap and returns early after
        // destruction.
        favStopBusList = null;
        busServiceMap = null;
        stopBusMap = null;
        adapter = null;

        super.onDestroy();
    }

    /**
     * Holds the fragment weakly so a slow network call doesn't keep a destroyed fragment alive.
     * Each use checks for null.
     */
    private static class QueryBusTimeTask extends AsyncTask<StopBus, Void, Boolean> {

        private WeakReference<FragBookmark> fragFavoriteWr;
        private StopBus stopBus;

        QueryBusTimeTask(FragBookmark fragFavorite) {
            this(fragFavorite, null);
        }

        QueryBusTimeTask(FragBookmark fragFavorite, StopBus data) {
            this.fragFavoriteWr = new WeakReference<>(fragFavorite);
            this.stopBus = data;
        }

        @Override
        protected Boolean doInBackground(StopBus... params) {

            boolean result = true;

            if (params != null){
                for (StopBus stopBus: params){
                    // Entries without a stop or bus are skipped and do not count as failures.
                    if (stopBus.getStop() != null && stopBus.getBus() != null) {
                        try {
                            BusArrivalEle busArrivalEle = DataApi.queryBusArrival(stopBus.getStop().getNo(), stopBus.getBus().getNo());
                            if (busArrivalEle != null){

                                List<BusServiceEle> busServiceEleList = busArrivalEle.getServices();
                                if (busServiceEleList != null){
                                    for (BusServiceEle busServiceEle: busServiceEleList){
                                        // set to bus service map
                                        if (fragFavoriteWr.get()!=null && fragFavoriteWr.get().busServiceMap != null){
                                            // Every service returned is stored under the same
                                            // StopBus id, so the last one in the list wins.
                                            fragFavoriteWr.get().busServiceMap.put(stopBus.getId(), busServiceEle);
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {

                            FirebaseCrashlytics.getInstance().recordException(e);

                            e.printStackTrace();

                            // One failed query marks the whole batch as failed, but the remaining
                            // entries are still queried.
                            result = false;
                        }
                    }

                }
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean result){
            // Results are dropped if the fragment is gone or detached, since a Toast and the
            // dialog both need a context.
            if (fragFavoriteWr.get() != null && fragFavoriteWr.get().getActivity() != null) {

                if (!result){
                    //show error message
                    Toast toast = Toast.makeText(fragFavoriteWr.get().getContext(), "Error to update, please check your network.", Toast.LENGTH_SHORT);
                    toast.show();
                }

                fragFavoriteWr.get().doneUpdateAllData();
                if (stopBus != null){
                    fragFavoriteWr.get().showAlertDialog(stopBus);
                }

            }
        }

    }

    private static class IncomingHandler extends Handler {
        private static final String TAG = "IncomingHandler";

        WeakReference<FragBookmark> fragBookmarkWr;

        IncomingHandler(FragBookmark fragBookmark) {
            fragBookmarkWr = new WeakReference<>(fragBookmark);
        }

        @Override
        public void handleMessage(Message msg) {
            L.d(TAG, "IncomingHandler handleMessage().");

            // Only List payloads are accepted. Their elements are assumed to be StopBus objects.
            if (msg.obj != null && msg.obj instanceof List && fragBookmarkWr.get()!=null){
                List<StopBus> stopBusList = (List<StopBus>)msg.obj;
                fragBookmarkWr.get().updateMonitorList(stopBusList);
            }
        }
    }

    private void showTextDialog(final Stop stop){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Bookmark Name");

        // Set up the input
        final EditText input = new EditText(getActivity());
        String bookmarkName = stop.getBookmarkName();
        // Pre-fills the current custom name, or the stop's own name when no custom name is set.
        input.setText(TextUtils.isEmpty(bookmarkName)?stop.getName():bookmarkName);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String bookmarkName;
                if (input.getText()!=null){
                    bookmarkName = input.getText().toString();
                    stop.setBookmarkName(bookmarkName);
                    DbManager.getInstance().persistStop(stop);
                    updateList(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset clears the custom name, so the stop's own name is shown again.
                stop.setBookmarkName(null);
                DbManager.getInstance().persistStop(stop);
                updateList(false);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public Messenger getMessenger() {
        return inMessenger;
    }
}
