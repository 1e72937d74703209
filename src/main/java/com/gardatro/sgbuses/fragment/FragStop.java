package com.gardatro.sgbuses.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardatro.lib.log.L;
import com.gardatro.lib.utils.CfManager;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusArrivalEle;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.util.AppConstants;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.view.ItemBusAdapter;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.ForeignCollection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the buses at one stop with their arrival times. The list starts from the stored stop-bus
 * links, and services first reported by the arrival query are added to it.
 */
public class FragStop extends Fragment implements View.OnClickListener {
    private static final String TAG = "FragStop";

    private Stop stop;
    private Map<String, BusServiceEle> busServiceMap;
    private ArrayAdapter<StopBus> busAdapter;
    private List<StopBus> stopBuses;
    private ListView busLv;
    private String busNo;
    private TextView stopTitleTv;

    private SwipeRefreshLayout busSrl;

    public FragStop() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate()");
        // The fragment cannot start without a Stop in the "BUNDLE_STOP" argument.
        stop = (Stop) this.getArguments().getSerializable(AppConstants.BUNDLE_STOP);
        DbManager.getInstance().refresh(stop);
        busServiceMap = new HashMap<String, BusServiceEle>();
        stopBuses = new ArrayList<StopBus>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView()");
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.frag_stop, container, false);
        stopTitleTv = root.findViewById(R.id.stop_title_tv);
        updateTitle(stop);
        TextView stopRoadTv = root.findViewById(R.id.stop_road_tv);
        stopRoadTv.setText(stop.getRoadName());

        ImageView editIv = root.findViewById(R.id.edit_iv);
        editIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialog(stop);
            }
        });

        TextView stopNoTv = root.findViewById(R.id.stop_no_tv);
        stopNoTv.setText(stop.getNo());

        busSrl = root.findViewById(R.id.bus_srl);
        busLv = root.findViewById(R.id.bus_lv);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            busLv.setNestedScrollingEnabled(true);
        }
        busLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped row is marked as updating. busNo narrows the query to that one
                // service.
                StopBus stopBus = busAdapter.getItem(position);
                unmarkAll();
                stopBus.setUpdating(true);
                busAdapter.notifyDataSetChanged();
                busNo = stopBus.getBus().getNo();
                new QueryBusTimeTask(FragStop.this).execute();
            }
        });
        busAdapter = new ItemBusAdapter(getActivity(), R.layout.item_stop_bus, busServiceMap, this);
        busLv.setAdapter(busAdapter);
        busSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAllData();
            }
        });

        // The stop is refreshed again before its stop-bus collection is read. Each bus is
        // refreshed too, so its number is present for the duplicate check.
        DbManager.getInstance().refresh(stop);
        ForeignCollection<StopBus> stopBusFc = stop.getStopBuses();
        if (stopBusFc != null) {
            for (StopBus stopBus : stopBusFc) {
                DbManager.getInstance().refresh(stopBus.getBus());
                // Links without a bus, or with a bus number already in the list, are left out, so
                // each number shows once.
                if (stopBus.getBus() != null && !AppUtils.containsBusNo(stopBus.getBus().getNo(), stopBuses)) {
                    stopBuses.add(stopBus);
                    busAdapter.add(stopBus);
                }
            }
        }

        updateAllData();

        return root;
    }

    /**
     * Marks every row as updating and clears busNo so the query covers all services at the stop.
     */
    public void updateAllData() {
        markAll();
        busAdapter.notifyDataSetChanged();
        // busNo must be reset before the task starts, because the task takes it when created.
        busNo = null;
        busSrl.setRefreshing(true);
        new QueryBusTimeTask(this).execute();
    }

    /**
     * Runs after every query, whether it worked or not, so the spinner and row markers are always
     * cleared.
     */
    private void doneUpdateAllData() {
        showGuide();
        busSrl.setRefreshing(false);
        unmarkAll();
        busAdapter.notifyDataSetChanged();
    }

    private void unmarkAll() {
        for (int i = 0; i < busAdapter.getCount(); i++) {
            if (busAdapter.getItem(i) != null) {
                busAdapter.getItem(i).setUpdating(false);
            }
        }
    }

    private void markAll() {
        for (int i = 0; i < busAdapter.getCount(); i++) {
            if (busAdapter.getItem(i) != null) {
                busAdapter.getItem(i).setUpdating(true);
            }
        }
    }

    private void updateTitle(Stop stop) {
        String title = stop.getName();
        if (stop.getBookmarkName() != null && !"".equals(stop.getBookmarkName())) {
            title = title + " (" + stop.getBookmarkName() + ")";
        }

        stopTitleTv.setText(title);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.item_bus_icon_tv: {
                // Positions are taken from the icon's parent, which is the row view inside the
                // list.
                L.d(TAG, "Current selected row:" + busLv.getPositionForView((View) (view.getParent())));
                int pos = busLv.getPositionForView((View) (view.getParent()));
                StopBus stopBus = busAdapter.getItem(pos);
                if (stopBus != null) {
                    // Toggles the flag. The toast reads "Added" in both directions.
                    stopBus.setFavorite(!stopBus.isFavorite());
                    DbManager.getInstance().persistStopBus(stopBus);
                    busAdapter.notifyDataSetChanged();
                    Toast msg = Toast.makeText(getActivity(), "Added to Favorite List.", Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    msg.show();
                }
            }
            break;
            case R.id.item_map_icon_tv: {
                int pos = busLv.getPositionForView((View) (view.getParent()));
                StopBus stopBus = busAdapter.getItem(pos);
                if (stopBus != null) {
                    ((MainActivity) getActivity()).showBusTimingFrag(stopBus);
                }
            }
            break;

        }
    }

    @Override
    public void onDestroyView() {
        L.d(TAG, "onDestroyView()");
        // The adapter is dropped with the view; a query still running then drops its reply.
        busAdapter = null;
        busServiceMap.clear();
        stopBuses.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        stop = null;
        busServiceMap = null;
        stopBuses = null;
        super.onDestroy();
    }

    /**
     * Holds the fragment through a weak reference so a slow network call does not keep a finished
     * fragment alive. A null reference makes the task a no-op.
     */
    private static class QueryBusTimeTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<FragStop> fragStopWr;
        private BusArrivalEle busArrivalEle;
        private String busNo;

        QueryBusTimeTask(FragStop fragStop) {
            this.fragStopWr = new WeakReference<FragStop>(fragStop);
            this.busNo = fragStop.busNo;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccess = false;
            try {
                if (fragStopWr.get() != null) {
                    // busNo null means all services; otherwise only that service is queried.
                    busArrivalEle = DataApi.queryBusArrival(fragStopWr.get().stop.getNo(), busNo);
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Drops the result once the fragment is gone or detached, since both toasts and
            // dialogs need the activity, or once its view and adapter are gone.
            if (fragStopWr.get() == null || fragStopWr.get().getActivity() == null || fragStopWr.get().busAdapter == null) {
                return;
            }
            // process data, show toast
            if (fragStopWr.get().stopBuses != null && fragStopWr.get().busServiceMap != null && success) {
                if (busArrivalEle != null) {
                    List<BusServiceEle> busServiceEles = busArrivalEle.getServices();
                    if (busServiceEles != null) {
                        for (BusServiceEle serviceEle : busServiceEles) {
                            String busNo = serviceEle.getServiceNo();
                            // A later reply for the same service number overwrites the earlier
                            // entry, so the map always holds the latest arrival for each service.
                            fragStopWr.get().busServiceMap.put(busNo, serviceEle);

                            // Services not in the stored links are shown through placeholder
                            // StopBus objects that carry only the number. These are never
                            // persisted here.
                            if (!AppUtils.containsBusNo(busNo, fragStopWr.get().stopBuses)) {
                                StopBus stopBus = new StopBus();
                                stopBus.setStop(fragStopWr.get().stop);
                                Bus bus = new Bus();
                                bus.setNo(busNo);
                                stopBus.setBus(bus);
                                fragStopWr.get().stopBuses.add(stopBus);
                                fragStopWr.get().busAdapter.add(stopBus);
                            }
                        }
                    }
                } else {
                    Toast.makeText(fragStopWr.get().getActivity(), "No Bus Services", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(fragStopWr.get().getActivity(), "Error to update, please check your network.", Toast.LENGTH_SHORT).show();
            }
            fragStopWr.get().doneUpdateAllData();
        }

    }

    private void showTextDialog(final Stop stop) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Bookmark Name");
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The entered text is saved even when empty; updateTitle hides an empty name.
                if (input.getText() != null) {
                    String value = input.getText().toString();
                    stop.setBookmarkName(value);
                    DbManager.getInstance().persistStop(stop);
                    updateTitle(stop);
                }
            }
        });
        alert.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                stop.setBookmarkName(null);
                DbManager.getInstance().persistStop(stop);
                updateTitle(stop);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    private void showGuide() {
        // The hint dialog appears once; the flag is set as soon as it is shown, not when it is
        // dismissed.
        boolean isShowed = CfManager.getInstance().getPrefValue("show-guide1", false);
        if (!isShowed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_info).setMessage(R.string.str_click_add_favorite)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.show();
            CfManager.getInstance().setPrefValue("show-guide1", true);
        }
    }

}
