package com.gardatro.sgbuses.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.view.ClearableEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The Stop tab: the favourite stops and, while search text is present, the stops whose code starts
 * with it.
 */
public class FragStopList extends Fragment {

    private static final String TAG = "FragStopList";

    private ArrayAdapter<Stop> adapter;
    private List<Stop> favStops;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favStops = new ArrayList<>();
    }

    /**
     * Reloads the favourites when the database flags them as changed or the list is empty.
     */
    public void updateList() {
        if (favStops != null && adapter != null && (DbManager.getInstance().isFavStopListChanged() || adapter.getCount() == 0)) {
            favStops.clear();
            List<Stop> list = DbManager.getInstance().getFavoriteStops();
            if (list != null)
                favStops.addAll(list);
            DbManager.getInstance().setFavStopListChanged(false);
            showStops(favStops);
        }
    }

    private void showStops(List<Stop> stops) {
        adapter.clear();
        adapter.addAll(stops);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView()");
        View root = inflater.inflate(R.layout.frag_stop_list, container, false);
        ListView stopLv = root.findViewById(R.id.stop_list_lv);

        adapter = new ArrayAdapter<Stop>(getActivity(), android.R.layout.simple_list_item_2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                Stop stop = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(stop.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(stop.getNo() + " " + stop.getRoadName());
                return row;
            }

            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        results.values = constraint == null || constraint.length() == 0
                                ? favStops : DbManager.getInstance().searchStops(constraint);
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        showStops(results.values == null ? new ArrayList<Stop>() : (List<Stop>) results.values);
                    }
                };
            }
        };
        stopLv.setAdapter(adapter);
        updateList();

        stopLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).showStopFrag(adapter.getItem(position));
            }
        });

        ClearableEditText searchEt = root.findViewById(R.id.stop_no_cet);
        searchEt.addTextChangedListener(new TextWatcher() {
            // One filter for every edit, as on the Bus tab.
            private final Filter filter = adapter.getFilter();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter.filter(s.toString());
            }
        });
        searchEt.setSearchCallback(new ClearableEditText.SearchCallback() {
            @Override
            public void clearList() {
                showStops(favStops);
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        favStops.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        favStops = null;
        super.onDestroy();
    }
}
