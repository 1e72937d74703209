package com.gardatro.sgbuses.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.view.ClearableEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the favourite buses and, while search text is present, the matching buses from the
 * database; with no search text the list falls back to the favourites.
 */
public class FragRouteList extends Fragment {

    private static final String TAG = "FragRouteList";

    private ArrayAdapter<Bus> adapter;
    private List<Bus> favBuses;

    public FragRouteList() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate()");
        favBuses = new ArrayList<Bus>();
    }

    /**
     * Reloads favourites only when the database flags them as changed or the adapter is empty, so
     * returning to the screen does not wipe an active search result. Does nothing before onCreate
     * or before the adapter exists.
     */
    public void updateList() {
        L.d(TAG, "updateList()");
        if (favBuses != null && adapter != null && (DbManager.getInstance().isFavBusListChanged() || adapter.getCount() == 0)) {
            favBuses.clear();
            List<Bus> list = DbManager.getInstance().getFavoriteBuses();
            if (list != null)
                favBuses.addAll(list);
            // Cleared after reading so the next onResume skips the reload until favourites change
            // again.
            DbManager.getInstance().setFavBusListChanged(false);

            adapter.clear();
            adapter.addAll(favBuses);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");
        super.onResume();
        updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView()");
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.frag_route_list, container, false);

        final ListView busLv = root.findViewById(R.id.bus_lv);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            busLv.setNestedScrollingEnabled(true);
        }

        // getView and getFilter are overridden together: rows are built by hand, and filtering
        // replaces the adapter contents in place.
        adapter = new ArrayAdapter<Bus>(getActivity(), R.layout.item_bus) {

            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout itemView;

                // Recycled rows are reused as they are; new ones wrap the inflated layout in a
                // LinearLayout so the cast below holds for both.
                if (convertView == null) {
                    itemView = new LinearLayout(getContext());
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    vi.inflate(R.layout.item_bus, itemView, true);
                } else {
                    itemView = (LinearLayout) convertView;
                }
                Bus bus = getItem(position);

                TextView noTv = itemView.findViewById(R.id.item_bus_no_tv);
                noTv.setTypeface(null, Typeface.BOLD);
                noTv.setText(bus.getNo());

                ImageView busLogoIv = itemView.findViewById(R.id.item_bus_logo_iv);
                // Any operator other than the three listed falls back to the default logo.
                int logoRes = R.drawable.bus_logo_sbst;
                switch (bus.getOperator()) {
                    case "SMRT":
                        logoRes = R.drawable.bus_logo_smrt;
                        break;
                    case "TTS":
                        logoRes = R.drawable.bus_logo_tts;
                        break;
                    case "GAS":
                        logoRes = R.drawable.bus_logo_gas;
                        break;
                }
                busLogoIv.setBackgroundResource(logoRes);

                TextView routeNameTv = itemView.findViewById(R.id.item_bus_name_tv);
                routeNameTv.setText(bus.getName());

                return itemView;

            }

            @Override
            public Filter getFilter() {
                return new Filter() {

                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        L.d(TAG, "performFiltering()");
                        FilterResults filterResults = new FilterResults();
                        // Empty text shows the favourites list itself rather than a copy.
                        if (constraint == null || constraint.length() == 0) {
                            filterResults.values = favBuses;
                            filterResults.count = favBuses.size();
                        } else {
                            List<Bus> filterList = new ArrayList<Bus>();

                            List<Bus> buses = DbManager.getInstance().searchBuses(constraint);
                            // Orders numbers by length first so that 2 < 10 < 100, and equal
                            // lengths by text, e.g. "10" before "12". One trailing non-digit is
                            // dropped first, so "10A" sorts as "10". A null number sorts last. An
                            // empty number would make charAt(-1) throw.
                            Collections.sort(buses, new Comparator<Bus>() {
                                @Override
                                public int compare(Bus o1, Bus o2) {
                                    String no1 = o1.getNo();
                                    String no2 = o2.getNo();
                                    int r = 0;
                                    if (no1 != null && no2 != null) {
                                        if (!Character.isDigit(no1.charAt(no1.length() - 1))) {
                                            no1 = no1.substring(0, no1.length() - 1);
                                        }
                                        if (!Character.isDigit(no2.charAt(no2.length() - 1))) {
                                            no2 = no2.substring(0, no2.length() - 1);
                                        }
                                        if (no1.length() != no2.length()) {
                                            r = no1.length() - no2.length();
                                        } else {
                                            r = no1.compareTo(no2);
                                        }
                                    } else {
                                        r = (no1 == null ? 1 : 0) - (no2 == null ? 1 : 0);
                                    }
                                    return r;
                                }
                            });

                            // Only buses whose number contains the typed text are kept, and a
                            // number already in the result is skipped. Because the list is already
                            // sorted, the first bus with a given number is the one kept.
                            for (Bus b : buses) {
                                String no = b.getNo();
                                if (no != null && no.contains(constraint.toString())) {
                                    if (AppUtils.containsBusNo2(no, filterList)) {
                                        continue;
                                    }
                                    filterList.add(b);
                                }
                            }

                            filterResults.values = filterList;
                            filterResults.count = filterList.size();
                        }

                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        L.d(TAG, "publishResults()");
                        // Runs on the UI thread. The adapter is cleared even when nothing matched,
                        // so an empty search leaves an empty list.
                        clear();
                        if (results.count == 0) {
                            notifyDataSetChanged();
                        } else {
                            List<Bus> resultList = (List<Bus>) results.values;
                            addAll(resultList);
                            notifyDataSetChanged();
                        }
                    }
                };
            }
        };

        adapter.addAll(favBuses);
        busLv.setAdapter(adapter);

        // Called once here because onResume may run before the adapter exists. If the adapter is
        // still empty the database is read even when nothing has changed.
        updateList();

            /*
             * Listen to the ListView item click
             */
        busLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Bus bus = adapter.getItem(position);

                if (bus != null) {
                    ((MainActivity) getActivity()).showRouteFrag(bus);
                }
            }
        });

        busLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                L.d(TAG, "onScrollStateChanged()");
                MainActivity mainActivity = (MainActivity) getActivity();
                // Any scroll state change hides the keyboard, including the end of a fling.
                mainActivity.hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        ClearableEditText searchEt = root.findViewById(R.id.route_name_cet);
        searchEt.addTextChangedListener(new TextWatcher() {
            // One filter for every edit: it runs its passes in order and drops one still waiting.
            private final Filter filter = adapter.getFilter();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String queryString = s.toString();
                // Each edit starts an asynchronous filter pass; the last edit's pass publishes
                // last.
                filter.filter(queryString);
            }
        });
        searchEt.setSearchCallback(new ClearableEditText.SearchCallback() {
            @Override
            public void clearList() {
                L.d(TAG, "SearchCallback()");
                // Called by the clear button of the search field, which resets the list straight
                // to favourites without running the filter.
                adapter.clear();
                adapter.addAll(favBuses);
                adapter.notifyDataSetChanged();
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        L.d(TAG, "onViewCreated()");
    }

    @Override
    public void onDestroyView() {
        L.d(TAG, "onDestroyView()");
        // The list object is kept but emptied when the view goes away; onDestroy drops it, and
        // updateList checks for null.
        favBuses.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        favBuses = null;
        super.onDestroy();

    }
}
