package com.gardatro.sgbuses.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.util.AppConstants;

import java.util.List;

/**
 * Shows one of three views chosen by the BUNDLE_TYPE argument: a bus's route details, a single
 * stop-bus pairing, or a plain timing layout.
 */
public class FragBusInfo extends Fragment {

    public static final String BUNDLE_TYPE = "BUNDLE_TYPE";

    public static final int TYPE_INFO_BUS       = 0;
    public static final int TYPE_INFO_STOP_BUS  = 1;
    public static final int TYPE_INFO_TIMING    = 2;

    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle   = getArguments();
        // getArguments() must be set before this fragment is added, or this line throws. A missing
        // key reads as 0, which is TYPE_INFO_BUS.
        type            = bundle.getInt(BUNDLE_TYPE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootV;
        // An unknown type value falls through to the timing layout instead of failing.
        switch (type) {
            case TYPE_INFO_BUS:
                rootV = renderBusInfo(inflater, container);
                break;
            case TYPE_INFO_STOP_BUS:
                rootV = renderStopBusInfo(inflater, container);
                break;
            case TYPE_INFO_TIMING:
            default:
                rootV = renderTimingInfo(inflater, container);
        }

        return rootV;
    }

    private View renderTimingInfo(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.frag_info_timing, container, false);
    }

    private View renderStopBusInfo(LayoutInflater inflater, ViewGroup container) {

        Bundle args     = getArguments();
        // Needs a StopBus under "BUNDLE_STOP_BUS". Its bus is refreshed from the database because
        // the serialized copy may carry only the key fields.
        StopBus stopBus = (StopBus)args.getSerializable(AppConstants.BUNDLE_STOP_BUS);
        DbManager.getInstance().refresh(stopBus.getBus());

        View rootV                  = inflater.inflate(R.layout.frag_info_bus, container, false);
        ViewGroup container_LL    = rootV.findViewById(R.id.container_ll);

        populateBusView(inflater, container, container_LL, stopBus.getBus(),  stopBus, false);

        return rootV;
    }

    private View renderBusInfo(LayoutInflater inflater, ViewGroup container) {

        Bundle args     = getArguments();
        Bus bus         = (Bus)args.getSerializable(AppConstants.BUNDLE_BUS);
        DbManager.getInstance().refresh(bus);
        // Looks up every route stored under the same bus number, so both directions of a two-way
        // service are listed.
        List<Bus> busesList     = DbManager.getInstance().getBusesByNo(bus.getNo());

        View rootV                  = inflater.inflate(R.layout.frag_info_bus, container, false);
        ViewGroup container_LL    = rootV.findViewById(R.id.container_ll);

        // If the list is empty, the inflated layout is returned with an empty container. Only the
        // first two entries are ever shown, and any further ones are ignored.
        if(busesList != null && busesList.size() > 0){
            Bus bus1        = busesList.get(0);
            populateBusView(inflater, container, container_LL, bus1,  DbManager.getInstance().getStopBus(bus1.getOrigStop(), bus1), false);

            if(busesList.size() > 1){
                Bus bus2 = busesList.get(1);
                // The second direction reuses the header layout but hides the number and logo, so
                // the number shows once above both directions.
                populateBusView(inflater, container, container_LL, bus2, DbManager.getInstance().getStopBus(bus2.getOrigStop(), bus2),  true);
            }
        }

        return rootV;
    }

    private void populateBusView(LayoutInflater inflater, ViewGroup container, ViewGroup container_LL,
                                 Bus bus, StopBus firstStopBus, boolean isSecondLayout) {
        //bus
        View itemBus_V              = inflater.inflate(R.layout.item_bus, container, false);
        populateHeaderView(itemBus_V, bus, isSecondLayout);
        // The layout params come from inflating with the fragment container as the parent, and are
        // cast to FrameLayout params. This cast only holds while that container's params type is
        // FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)itemBus_V.getLayoutParams();
        lp.width                    = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height                   = FrameLayout.LayoutParams.WRAP_CONTENT;
        container_LL.addView(itemBus_V, lp);

        //bus info details
        View itemBusInfoDetail_V    = inflater.inflate(R.layout.item_bus_info_details, container, false);
        populateTiming(itemBusInfoDetail_V, bus, firstStopBus);
        container_LL.addView(itemBusInfoDetail_V);
    }

    private void populateHeaderView(@NonNull View rootV, @NonNull Bus bus, boolean isSecondLayout) {
        TextView no_TV                  = rootV.findViewById(R.id.item_bus_no_tv);
        ImageView logo_IV               = rootV.findViewById(R.id.item_bus_logo_iv);
        if(isSecondLayout) {
            no_TV.setVisibility(View.GONE);
            logo_IV.setVisibility(View.GONE);
        }else {
            no_TV.setTypeface(null, Typeface.BOLD);
            no_TV.setText(bus.getNo());

            int resId;
            // The operator string must not be null, because a switch on a null String throws. Any
            // code not listed here gets the SBST logo.
            switch (bus.getOperator()) {
                case "TTS":
                    resId = R.drawable.bus_logo_tts;
                    break;
                case "GAS":
                    resId = R.drawable.bus_logo_gas;
                    break;
                case "SMRT":
                    resId = R.drawable.bus_logo_smrt;
                    break;
                default:
                    resId = R.drawable.bus_logo_sbst;
                    break;
            }
            logo_IV.setBackgroundResource(resId);
        }

        TextView name_TV                = rootV.findViewById(R.id.item_bus_name_tv);
        name_TV.setText(bus.getName());
    }

    private void populateTiming(@NonNull View rootV, @NonNull Bus bus, @NonNull StopBus stopBus) {
        // The stop inside the StopBus is refreshed before its name is read, so the name is filled
        // in and not left empty.
        DbManager.getInstance().refresh(stopBus.getStop());

        //bus direction
        TextView bus_direction_tv           = rootV.findViewById(R.id.bus_direction_tv);
        bus_direction_tv.setText("Direction "+bus.getDirection());

        //stop
        TextView stop_name_tv               = rootV.findViewById(R.id.stop_name_tv);
        stop_name_tv.setText(stopBus.getStop().getName());

        //timings
        TextView wd_first_tv                = rootV.findViewById(R.id.wd_first_tv);
        wd_first_tv.setText(stopBus.getWdFirstBus());

        TextView wd_last_tv                 = rootV.findViewById(R.id.wd_last_tv);
        wd_last_tv.setText(stopBus.getWdLastBus());

        TextView sat_first_tv               = rootV.findViewById(R.id.sat_first_tv);
        sat_first_tv.setText(stopBus.getSatFirstBus());

        TextView sat_last_tv                = rootV.findViewById(R.id.sat_last_tv);
        sat_last_tv.setText(stopBus.getSatLastBus());

        TextView sun_first_tv               = rootV.findViewById(R.id.sun_first_tv);
        sun_first_tv.setText(stopBus.getSunFirstBus());

        TextView sun_last_tv                = rootV.findViewById(R.id.sun_last_tv);
        sun_last_tv.setText(stopBus.getSunLastBus());

        //timing frequency
        TextView mr_peak_freq_tv            = rootV.findViewById(R.id.am_peak_freq_tv);
        mr_peak_freq_tv.setText(bus.getAmPeakFreq());

        TextView mr_offpeak_freq_tv         = rootV.findViewById(R.id.am_off_peak_freq_tv);
        mr_offpeak_freq_tv.setText(bus.getAmOffPeakFreq());

        TextView ev_peak_freq_tv            = rootV.findViewById(R.id.pm_peak_freq_tv);
        ev_peak_freq_tv.setText(bus.getPmPeakFreq());

        TextView ev_offpeak_freq_tv         = rootV.findViewById(R.id.pm_off_peak_freq_tv);
        ev_offpeak_freq_tv.setText(bus.getPmOffPeakFreq());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
