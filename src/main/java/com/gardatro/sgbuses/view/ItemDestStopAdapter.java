package com.gardatro.sgbuses.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;

import java.util.List;

/**
 * Lists the stops after the current stop on a route. The list of stop entries must line up by
 * position with the adapter's stops.
 */
public class ItemDestStopAdapter extends ArrayAdapter<Stop> {
    private List<StopBus> subStopBuses;
    private StopBus curStopBus;

    public ItemDestStopAdapter(Context context, int layoutResId, StopBus curStopBus, List<StopBus> subStopBuses) {
        super(context, layoutResId);
        this.curStopBus = curStopBus;
        this.subStopBuses = subStopBuses;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout ll = null;
        if (view == null) {
            ll = new LinearLayout(getContext());
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.item_dest_stop, ll, true);
        } else {
            ll = (LinearLayout) view;
        }
        TextView nameTv = ll.findViewById(R.id.item_stop_name_tv);
        TextView disTv = ll.findViewById(R.id.item_stop_dis_tv);
        Stop stop = getItem(position);
        if (stop != null) {
            nameTv.setText(stop.getName());
        }

        // Distance is counted from the current stop, for example 12.5 minus 3.0 gives 9.5 km.
        StopBus subStopBus = subStopBuses.get(position);
        if (subStopBus != null && curStopBus != null) {
            disTv.setText(getContext().getString(R.string.num_km, subStopBus.getDistance()-curStopBus.getDistance()));
        }

        return ll;
    }
}
