package com.gardatro.sgbuses.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
    public static final String TAG = "ViewUtils";

    /**
     * Builds the info view for a stop marker. A null stop leaves the inflated layout with its
     * default texts.
     */
    public static View renderStopMarkerContent(Activity context, Stop stop, String distLabel) {

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflate the layout for the window
        View v = inflater.inflate(R.layout.map_marker_stop_content, null);

        if (stop != null) {
            TextView stopTitleTv = v.findViewById(R.id.stop_title_tv);
            stopTitleTv.setText(stop.getName());
            TextView stopNoTv = v.findViewById(R.id.stop_no_tv);
            stopNoTv.setText(stop.getNo());
            TextView busesTv = v.findViewById(R.id.item_stop_buses_tv);

            StringBuilder busNo = new StringBuilder();
            if (stop.getStopBuses() != null) {
                List<StopBus> addedBuses = new ArrayList<>();
                for (StopBus sb : stop.getStopBuses()) {
                    // Skips entries with no bus, so a stop with only such entries shows an empty
                    // bus line.
                    if (sb == null || sb.getBus()==null ) continue;

                    // The bus on a stop entry may hold only its key, so it is refreshed before its
                    // number is read.
                    DbManager.getInstance().refresh(sb.getBus());
                    if (sb.getBus().getNo() != null) {
                        // Each bus number is listed once, even if the stop has several entries for
                        // it, for example "10 10 14" becomes "10 14 ".
                        if (!AppUtils.containsBusNo(sb.getBus().getNo(), addedBuses)) {
                            busNo.append(sb.getBus().getNo()).append(" ");
                            addedBuses.add(sb);
                        }
                    }
                }
            }
            busesTv.setText(busNo.toString());
        }

        return v;
    }

    /**
     * Fills the marker options with a rendered icon, position and labels. Returns without change
     * if context, options or stop is null.
     */
    public static void renderStopMarker(Activity context, MarkerOptions markerOption, Stop stop, Drawable drawable) {
        if (context == null || markerOption == null || stop == null) return;

        Bitmap bmp = createStopMarker(context, stop.getName(), drawable);

        BitmapDescriptor bitmapDescr = BitmapDescriptorFactory.fromBitmap(bmp);

        markerOption.position(new LatLng(stop.getLat(), stop.getLng()))
                .icon(bitmapDescr)
                .title(stop.getName())
                .snippet(stop.getNo() + "");
    }

    /**
     * Renders the marker layout off screen into a bitmap. The view is never attached, so it must
     * be measured and laid out by hand before drawing.
     */
    private static Bitmap createStopMarker(Activity context, String text, Drawable icon) {
        RelativeLayout marker = new RelativeLayout(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.map_marker_stop, marker, true);

        TextView textView = view.findViewById(R.id.stop_title_tv);
        textView.setText(text);
        ImageView imgView = view.findViewById(R.id.stop_marker_iv);
        imgView.setImageDrawable(icon);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        marker.setLayoutParams(layoutParams);

        // UNSPECIFIED lets the layout take its natural size, and that size becomes the bitmap
        // size.
        marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(marker.getMeasuredWidth(), marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        marker.draw(canvas);

        return bitmap;
    }
}
