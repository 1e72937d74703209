package com.gardatro.sgbuses.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.SuperscriptSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.fragment.FragBookmark;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.model.json.BusTimeEle;
import com.gardatro.sgbuses.util.FormatUtils;

import java.util.List;
import java.util.Map;

/**
 * Expandable list of favorite stops, each group holding its favorite buses. Group and child order
 * follows the map's iteration order.
 */
public class ItemFavoriteStopAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "ItemFavoriteStopAdapter";
    private Context context;
    private Map<Stop, List<StopBus>> stopBusMap;
    private SparseArray<BusServiceEle> busServiceMap;
    private FragBookmark fragment;

    public ItemFavoriteStopAdapter(Context context, Map<Stop, List<StopBus>> stopBusMap, SparseArray<BusServiceEle> busServiceMap, FragBookmark fragment) {
        super();
        this.context = context;
        this.stopBusMap = stopBusMap;
        this.busServiceMap = busServiceMap;
        this.fragment = fragment;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        LinearLayout ll = null;
        if (view == null) {
            ll = new LinearLayout(context);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.item_favorite_group, ll, true);
        } else {
            ll = (LinearLayout) view;
        }
        Stop stop = (Stop) getGroup(groupPosition);

        TextView titleTv = ll.findViewById(R.id.title_tv);
        if (stop != null) {
            // A non-empty bookmark name takes the place of the stop's own name.
            if (stop.getBookmarkName() != null && !"".equals(stop.getBookmarkName())) {
                titleTv.setText(stop.getBookmarkName());
            } else {
                titleTv.setText(stop.getName());
            }

            ImageView iconIv = ll.findViewById(R.id.item_stop_icon_iv);
            // The stop is stored as the tag, so the fragment's click handler knows which stop was
            // tapped.
            iconIv.setTag(stop);
            iconIv.setOnClickListener(fragment);
        }
        return ll;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        LinearLayout ll = null;
        if (view == null) {
            ll = new LinearLayout(context);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.item_favorite, ll, true);
        } else {
            ll = (LinearLayout) view;
        }

        StopBus stopBus = (StopBus) getChild(groupPosition, childPosition);
        Bus bus = stopBus.getBus();
        TextView noTv = ll.findViewById(R.id.item_bus_no_tv);
        TextView nbTv = ll.findViewById(R.id.item_nextbus_time_tv);
        TextView nb2Tv = ll.findViewById(R.id.item_subbus_time_tv);
        ProgressBar pb = ll.findViewById(R.id.item_bu_pb);
        ImageView bookmarkIcon = ll.findViewById(R.id.item_bus_icon_tv);
        ImageView mapIcon = ll.findViewById(R.id.item_map_icon_tv);

        if (stopBus.isUpdating()) {
            pb.setVisibility(View.VISIBLE);
            bookmarkIcon.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.GONE);
            bookmarkIcon.setVisibility(ImageView.VISIBLE);
            if (stopBus.isFavorite()) {
                bookmarkIcon.setBackgroundResource(R.drawable.favorite);
            } else {
                bookmarkIcon.setBackgroundResource(R.drawable.unfavorite);
            }
        }

        // Every clickable view carries its stop entry as a tag for the shared fragment listener.
        bookmarkIcon.setTag(stopBus);
        mapIcon.setTag(stopBus);
        noTv.setTag(stopBus);
        bookmarkIcon.setOnClickListener(fragment);
        mapIcon.setOnClickListener(fragment);
        noTv.setOnClickListener(fragment);

        if (bus != null && bus.getNo() != null) {
            String busMonitorStr = bus.getNo();

            // A monitored bus gets a tinted row and its alert minutes as a superscript. With bus
            // "190" and alertTime 600 s the text is "19010", and "10" is raised.
            if (stopBus.isMonitoring()) {
                ((View) noTv.getParent()).setBackgroundColor(Color.parseColor("#a5905c"));

                // alert time in minutes, shown as a superscript after the bus number
                int alertMin = stopBus.alertTime / 60;
                // Shows only up to two digits as the superscript; 100 minutes or more leaves the
                // extra digits unraised.
                int supStart = busMonitorStr.length();
                int superscriptLen = 1;
                if (alertMin >= 10) {
                    superscriptLen++;
                }

                SpannableStringBuilder buffer = new SpannableStringBuilder(busMonitorStr + alertMin);
                buffer.setSpan(new SuperscriptSpan(), supStart, supStart + superscriptLen,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                noTv.setText(buffer);

                // Uses a smaller text size once number plus superscript reaches 5 characters, so
                // the label fits.
                if (supStart + superscriptLen >= 5) {
                    setTvStyle(noTv, android.R.style.TextAppearance_Small);
                } else {
                    setTvStyle(noTv, android.R.style.TextAppearance_Medium);
                }

            } else {
                ((View) noTv.getParent()).setBackgroundColor(Color.TRANSPARENT);
                // The style is reset here because recycled rows may still have a monitored row's
                // smaller size.
                setTvStyle(noTv, android.R.style.TextAppearance_Large);
                noTv.setText(bus.getNo());
            }
        }
        nbTv.setText("");
        nb2Tv.setText("");
        nbTv.setBackgroundColor(Color.GRAY);
        nb2Tv.setBackgroundColor(Color.GRAY);
        // Live times here are looked up by stop entry id, not by bus number as in the stop list.
        BusServiceEle busServiceEle = busServiceMap.get(stopBus.getId());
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
            String nbstr[] = FormatUtils.formatMessages(stopBus);
            nbTv.setText(nbstr[0]);
            nb2Tv.setText(nbstr[1]);
        }

        return ll;
    }

    private void setTvStyle(TextView tv, int style) {
        // setTextAppearance(int) exists only from API 23; older versions need the form that takes
        // a context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tv.setTextAppearance(context, style);
        } else {
            tv.setTextAppearance(style);
        }
    }
    @Override
    public int getChildrenCount(int groupPosition) {
        List<StopBus> busList;
        busList = getStopBusList(groupPosition);
        return busList != null ? busList.size() : 0;
    }

    /**
     * Finds the group by walking the map, so each lookup is linear in the number of stops. Returns
     * null past the end.
     */
    @Override
    public Object getGroup(int groupPosition) {
        int counter = 0;
        for (Map.Entry<Stop, List<StopBus>> entry : stopBusMap.entrySet()) {
            if (counter == groupPosition) {
                return entry.getKey();
            }
            counter++;
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return stopBusMap.size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id works only while a group has fewer than 1000 children; more would make ids
        // clash with the next group.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<StopBus> busList;
        busList = getStopBusList(groupPosition);
        return busList != null ? busList.get(childPosition) : null;
    }

    private List<StopBus> getStopBusList(int groupPosition) {
        int counter = 0;
        for (Map.Entry<Stop, List<StopBus>> entry : stopBusMap.entrySet()) {
            if (counter == groupPosition) {
                return entry.getValue();
            }
            counter++;
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they change when favorites are reordered.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
