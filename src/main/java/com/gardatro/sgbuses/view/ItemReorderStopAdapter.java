package com.gardatro.sgbuses.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.model.Stop;

/**
 * Lists stops for reordering, showing the stop name with its bookmark name in brackets.
 */
public class ItemReorderStopAdapter extends ArrayAdapter<Stop> {
    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when instantiating views.
     */
    public ItemReorderStopAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_reorder_stop, parent, false);
        }

        Stop stop = getItem(position);
        TextView text1 = convertView.findViewById(R.id.text1);
        // The stop at a position must not be null. For example "Opp Mall" with bookmark "Home" is
        // shown as "Opp Mall (Home)".
        String label = stop.getName();
        String bookmarkName = stop.getBookmarkName();
        if (!TextUtils.isEmpty(bookmarkName)) {
            label += " (" + bookmarkName + ")";
        }
        text1.setText(label);

        return convertView;
    }
}
