package com.gardatro.sgbuses.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.service.BusArrivingService;
import com.gardatro.sgbuses.util.FormatUtils;

/**
 * Dialog to add an arrival monitor for a bus at a stop.
 */

public class DialogAddMonitor extends DialogFragment{

    public static final String BUNDLE_STOP_BUS = "BUNDLE_STOP_BUS";
    public static final String BUNDLE_BUS_SERVICE_ELE = "BUNDLE_BUS_SERVICE_ELE";

    private static final String TAG = "DialogAddMonitor";

    /**
     * Arguments go in a Bundle so the framework can restore them when it recreates the dialog, for
     * example after rotation. Both objects must be Serializable.
     */
    public static DialogAddMonitor newInstance(StopBus stopBus, BusServiceEle busServiceEle) {
        DialogAddMonitor fragment = new DialogAddMonitor();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_STOP_BUS, stopBus);
        args.putSerializable(BUNDLE_BUS_SERVICE_ELE, busServiceEle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment. Use
     * newInstance to pass data instead of adding constructor parameters.
     */
    public DialogAddMonitor() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate()");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        L.d(TAG, "onCreateDialog()");
        final StopBus stopBus = (StopBus) getArguments().getSerializable(BUNDLE_STOP_BUS);
        BusServiceEle busServiceEle = (BusServiceEle) getArguments().getSerializable(BUNDLE_BUS_SERVICE_ELE);
        // Without a StopBus or a host activity there is nothing to build, so no dialog is
        // returned. busServiceEle is not checked here; the caller checks it.
        if (stopBus == null || getActivity() == null){
            return null;
        }else{

            // Refresh the stop and bus from the database first, because their number and name are
            // read below for the description text.
            DbManager.getInstance().refresh(stopBus.getStop());
            DbManager.getInstance().refresh(stopBus.getBus());

            // The three upcoming arrival times are treated as seconds: they are compared with
            // minute choices times 60 and divided by 60 for display.
            final int bus1Time = FormatUtils.getNextTime(busServiceEle, 1);
            final int bus2Time = FormatUtils.getNextTime(busServiceEle, 2);
            final int bus3Time = FormatUtils.getNextTime(busServiceEle, 3);

            // max 30mins
            int maxSecs = bus3Time > bus2Time ? bus3Time : bus2Time;
            // Take the latest of the three arrivals and cap it at 30 minutes. For example, 240,
            // 780 and 2100 seconds give 2100, capped to 1800, which makes 30 spinner entries.
            maxSecs = maxSecs > bus1Time ? maxSecs : bus1Time;
            maxSecs = maxSecs > 30*60? 30*60 : maxSecs;

            // With no arrival data every time is -1, and a latest arrival under a minute would
            // give no entry either, so a 5-minute range is offered instead of an empty spinner,
            // and the choice watches the first bus.
            final boolean underMin = maxSecs < 60;
            if (underMin){
                maxSecs = 5*60;
            }

            // Integer division rounds down, so 1790 seconds gives 29 entries.
            int maxMins = maxSecs/60;

            L.d(TAG, "maxMins:"+maxMins);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View viewLayout = inflater.inflate(R.layout.dialog_bus_monitor, null);
            final Spinner spin = viewLayout.findViewById(R.id.monitor_add_spin);

            // Init spinner
            ArrayAdapter<String> adapter= new ArrayAdapter<String>(getActivity(),
                    R.layout.item_dialog_time_spinner ){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // modify the view created by default adapter
                    View view = convertView;
                    // Reuse the recycled row when one is given; inflate a new row only when there
                    // is nothing to reuse.
                    if (view == null){
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.item_dialog_time_spinner, null);
                    }
                    ((TextView)view).setText(getItem(position));
                    return view;
                }
            };

            // minutes
            for(int i=1; i<=maxMins; i++){
                adapter.add(i + " min");
            }

            adapter.setDropDownViewResource(R.layout.item_dropdown_time_spinner);
            spin.setAdapter(adapter);

            TextView reminderDescTv = viewLayout.findViewById(R.id.monitor_add_desc_tv);
            String desc = getString(R.string.monitor_dialog_reminder_message, stopBus.getBus().getNo(),
                    stopBus.getStop().getName());
            reminderDescTv.setText(desc);

            // Captured now so the nested confirmation listeners, which run after this dialog has
            // closed, still have a context for the service.
            final Activity activity = getActivity();

            builder.setView(viewLayout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            int position = spin.getSelectedItemPosition();

                            L.d(TAG, "onClick position:"+position);

                            // Converts the selected position to seconds, so position 4 means 5
                            // minutes, or 300 seconds.
                            int alertTime = (position+1)*60;

                            stopBus.alertTime = alertTime;


                            // Pick the first bus whose arrival is no earlier than the alert lead
                            // time. For the first bus the monitor is added at once. Later buses
                            // need user confirmation, and preBusArrTime records the arrival of the
                            // bus just before the chosen one.
                            if (alertTime <= bus1Time || underMin){
                                // schedule on current bus.
                                if (getActivity()!=null){
                                    stopBus.monitorBusSeq = 1;
                                    BusArrivingService.addMonitor(getActivity(), stopBus);
                                }
                            }else if (alertTime <= bus2Time){
                                stopBus.monitorBusSeq = 2;
                                stopBus.preBusArrTime = bus1Time;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.monitor_dialog_reminder_title);
                                // The confirmation message shows the chosen bus's arrival, rounded
                                // down to whole minutes.
                                String fmtSubBusMessage = getString(R.string.monitor_dialog_reminder_message_sub_bus, bus2Time/60);
                                builder.setMessage(fmtSubBusMessage);

                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // schedule on next bus.
                                                if (activity!=null){
                                                    BusArrivingService.addMonitor(activity, stopBus);
                                                }
                                            }
                                        });

                                builder.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // didn't select, dismiss
                                                DialogAddMonitor.this.dismiss();
                                            }
                                        });
                                // Create the AlertDialog object and show it
                                builder.create().show();
                            }else{
                                // This is any lead time longer than the second bus's arrival,
                                // including one longer than the third bus's arrival.
                                stopBus.monitorBusSeq = 3;
                                stopBus.preBusArrTime = bus2Time;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.monitor_dialog_reminder_title);
                                String fmtSubBusMessage = getString(R.string.monitor_dialog_reminder_message_sub_bus, bus3Time/60);
                                builder.setMessage(fmtSubBusMessage);

                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // schedule on next bus.
                                                if (activity!=null){
                                                    BusArrivingService.addMonitor(activity, stopBus);
                                                }
                                            }
                                        });

                                builder.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // didn't select, dismiss
                                                DialogAddMonitor.this.dismiss();
                                            }
                                        });
                                // Create the AlertDialog object and show it
                                builder.create().show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling this dialog adds no monitor. The alertTime values set on
                            // stopBus only change inside the OK handler.
                            DialogAddMonitor.this.getDialog().cancel();
                        }
                    });

            return builder.create();
        }
    }


}
