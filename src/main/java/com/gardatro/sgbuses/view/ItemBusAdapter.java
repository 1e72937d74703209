package com.gardatro.sgbuses.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.model.json.BusTimeEle;
import com.gardatro.sgbuses.util.FormatUtils;

import java.util.Map;

/**
 * Lists the buses at one stop with their next two arrival times. Live times are looked up by bus
 * number in the service map.
 */
public class ItemBusAdapter extends ArrayAdapter<StopBus> {

    private Map<String, BusServiceEle> busServiceMap;
    private View.OnClickListener onClickListener;

    public ItemBusAdapter(Context context, int layoutResId, Map<String, BusServiceEle> busServiceMap, View.OnClickListener onClickListener) {
        super(context, layoutResId);
        this.busServiceMap = busServiceMap;
        this.onClickListener = onClickListener;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout ll = null;
        if (view == null) {
            ll = new LinearLayout(getContext());
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.item_stop_bus, ll, true);
        } else {
            ll = (LinearLayout) view;
        }

        StopBus stopBus = getItem(position);
        Bus bus = stopBus.getBus();
        TextView noTv = ll.findViewById(R.id.item_bus_no_tv);
        TextView nbTv = ll.findViewById(R.id.item_nextbus_time_tv);
        TextView nb2Tv = ll.findViewById(R.id.item_subbus_time_tv);
        ProgressBar pb = ll.findViewById(R.id.item_bu_pb);
        final ImageView mapIcon = ll.findViewById(R.id.item_map_icon_tv);
        final ImageView bookmarkIcon = ll.findViewById(R.id.item_bus_icon_tv);

        // Both icons share one listener, which must tell them apart by view id.
        bookmarkIcon.setOnClickListener(onClickListener);
        mapIcon.setOnClickListener(onClickListener);
        if (stopBus.isUpdating()) {
            pb.setVisibility(View.VISIBLE);
            bookmarkIcon.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.GONE);
            bookmarkIcon.setVisibility(LinearLayout.VISIBLE);
            if (stopBus.isFavorite()) {
                bookmarkIcon.setBackgroundResource(R.drawable.favorite);
            } else {
                bookmarkIcon.setBackgroundResource(R.drawable.unfavorite);
            }
        }
        noTv.setText(bus.getNo());
        // Recycled rows are reset to empty grey cells first, so a row without live data does not
        // keep times from an earlier bus.
        nbTv.setText("");
        nb2Tv.setText("");
        nbTv.setBackgroundColor(Color.GRAY);
        nb2Tv.setBackgroundColor(Color.GRAY);

        BusServiceEle busServiceEle = busServiceMap.get(bus.getNo());
        if (busServiceEle != null) {
            BusTimeEle nb = busServiceEle.getNextBus();
            if (nb != null) {
                nbTv.setText(FormatUtils.formatTimingLabel(nb.getEstimatedArrival()));
                nbTv.setBackgroundColor(FormatUtils.formatLoadColor(nb.getLoad()));
            }

            nb = busServiceEle.getNextBus2();
            if (nb != null) {
                nb2Tv.setText(FormatUtils.formatTimingLabel(nb.getEstimatedArrival()));
                nb2Tv.setBackgroundColor(FormatUtils.formatLoadColor(nb.getLoad()));
            }
        } else {
            // With no live data for this bus, the two cells show the messages from formatMessages,
            // by index 0 and 1.
            String nbstr[] = FormatUtils.formatMessages(stopBus);
            nbTv.setText(nbstr[0]);
            nb2Tv.setText(nbstr[1]);
        }


        return ll;
    }
}
