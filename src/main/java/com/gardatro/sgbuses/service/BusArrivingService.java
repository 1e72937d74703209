package com.gardatro.sgbuses.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusArrivalEle;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.util.FormatUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BusArrivingService
        extends Service {
    private static final String TAG = "BusArrivingService";
    private static final String ACTION_CONNECT = "ACTION_CONNECT";
    private static final String ACTION_DISCONNECT = "ACTION_DISCONNECT";
    private static final String ACTION_QUIT = "ACTION_QUIT";
    private static final String ACTION_MONITOR_ADD = "ACTION_MONITOR_ADD";
    private static final String ACTION_MONITOR_REMOVE = "ACTION_MONITOR_REMOVE";
    private static final String ACTION_NOTI_DISMISS = "ACTION_NOTI_DISMISS";
    private static final String ACTION_MONITOR_STOP = "ACTION_MONITOR_STOP";
    public static final String INTENT_STOP_BUS = "INTENT_STOP_BUS";
    private static final String INTENT_MESSENGER = "INTENT_MESSENGER";
    private static final int NOTI_ID = 123;

    private List<StopBus> monitorList;
    private SparseArray<BusServiceEle> busServiceMap;
    private Messenger outMessenger;
    private Timer timer;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder updateNotiBuilder;
    private boolean isForeground;

    public static void connectService(Activity ctx, Messenger serviceOut) {
        Intent intent = new Intent(ctx, BusArrivingService.class);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(INTENT_MESSENGER, serviceOut);
        startServiceSafely(ctx, intent);
    }

    public static void disconnectService(Activity ctx) {
        Intent intent = new Intent(ctx, BusArrivingService.class);
        intent.setAction(ACTION_DISCONNECT);
        startServiceSafely(ctx, intent);
    }

    public static void quitService(Activity ctx) {
        Intent intent = new Intent(ctx, BusArrivingService.class);
        intent.setAction(ACTION_QUIT);
        startServiceSafely(ctx, intent);
    }

    public static void addMonitor(Activity ctx, StopBus stopBus) {
        if (stopBus == null || ctx == null) {
            return;
        }
        Intent intent = new Intent(ctx, BusArrivingService.class);
        intent.setAction(ACTION_MONITOR_ADD);
        intent.putExtra(INTENT_STOP_BUS, stopBus);
        startServiceSafely(ctx, intent);
    }

    public static void removeMonitor(Activity ctx, StopBus stopBus) {
        if (stopBus == null) {
            return;
        }
        Intent intent = new Intent(ctx, BusArrivingService.class);
        intent.setAction(ACTION_MONITOR_REMOVE);
        intent.putExtra(INTENT_STOP_BUS, stopBus);
        startServiceSafely(ctx, intent);
    }

    /**
     * On newer Android versions, starting a service from the background can throw. That is
     * recorded instead of crashing the caller.
     */
    private static void startServiceSafely(Activity ctx, Intent intent) {
        try {
            ctx.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(TAG, " onCreate()");
        monitorList = new ArrayList<>();
        busServiceMap = new SparseArray<>();
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d(TAG, " onStartCommand()");
        // With START_NOT_STICKY the service is not restarted with a null intent after being
        // killed. The guard also covers a start without an action.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        L.d(TAG, "Action:" + action);
        switch (action) {
            case ACTION_CONNECT:
                // The Messenger is used for pushes until ACTION_DISCONNECT. The current list is
                // sent straight away so the client can sync.
                outMessenger = (Messenger) intent.getExtras().get(INTENT_MESSENGER);
                sendMonitorList();
                break;
            case ACTION_MONITOR_ADD:
                StopBus stopBus = (StopBus) intent.getExtras().getSerializable(INTENT_STOP_BUS);
                addMonitor(stopBus);
                break;
            case ACTION_MONITOR_REMOVE:
                StopBus stopBus2 = (StopBus) intent.getExtras().getSerializable(INTENT_STOP_BUS);
                removeMonitor(stopBus2);
                break;
            case ACTION_DISCONNECT:
                outMessenger = null;
                break;
            case ACTION_QUIT:
                // Quitting is ignored while anything is monitored, so monitoring survives the UI
                // leaving.
                if (monitorList.size() == 0)
                    stopSelf();
                break;
            case ACTION_NOTI_DISMISS:
                mNotifyManager.cancel(NOTI_ID);
                break;
            case ACTION_MONITOR_STOP:
                // Triggered from the notification's stop button. The client is told the list is
                // now empty before the service may stop itself.
                monitorList.clear();
                sendMonitorList();
                stopForeground();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private void addMonitor(StopBus stopBus) {
        L.d(TAG, " addMonitor() stopBus==null?" + (stopBus == null));
        // Duplicates are detected through StopBus equality, so adding the same stop and bus twice
        // is ignored. Foreground mode and the timer are still ensured below either way.
        if (stopBus != null && !monitorList.contains(stopBus)) {
            monitorList.add(stopBus);
            stopBus.setMonitoring(true);
            // Reloads the stop and bus rows so that the names and numbers shown in notifications
            // are current.
            DbManager.getInstance().refresh(stopBus.getStop());
            DbManager.getInstance().refresh(stopBus.getBus());
            sendMonitorList();
        }
        L.d(TAG, "monitorList size:" + monitorList.size());
        if (monitorList.size() > 0) {
            startForeground();
            if (timer == null) {
                timer = new Timer();
                // The first fetch runs after 1 second, then every 10 seconds on the Timer's own
                // thread. The task cancels itself once the list is empty, so no second timer is
                // created while one exists.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        L.d(TAG, "scheduleAtFixedRate()");
                        if (monitorList.size() > 0) {
                            // A snapshot array is passed, so later changes to monitorList do not
                            // affect a fetch already under way.
                            new QueryBusTimeTask(BusArrivingService.this)
                                    .execute(monitorList.toArray(new StopBus[]{}));
                        } else {
                            // All monitor bus services are over.
                            timer.cancel();
                            timer = null;
                        }
                    }
                }, 1000, 10000);
            }
        }
    }

    private void removeMonitor(StopBus stopBus) {
        L.d(TAG, "removeMonitor().");
        if (stopBus != null) {
            L.d(TAG, "stopBus ID:" + stopBus.getId());
            L.d(TAG, "monitorList size:" + monitorList.size());
            if (monitorList.contains(stopBus)) {
                monitorList.remove(stopBus);
                busServiceMap.remove(stopBus.getId());
                sendMonitorList();
            }
        }
        // Runs even when nothing was removed. An empty list then ends foreground mode and the
        // timer, and stops the service if no client is connected.
        stopForeground();
    }

    private void stopForeground() {
        L.d(TAG, "stopForeground(). monitorList size:" + monitorList.size()
                + " isForeground:" + isForeground + " outMessenger==null?" + (outMessenger == null));
        if (monitorList.size() == 0) {
            if (isForeground) {
                stopForeground(true);
                isForeground = false;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // The service stays alive while a client is connected, so the client can still receive
            // the list.
            if (outMessenger == null) {
                stopSelf();
            }
        }
    }

    private void startForeground() {
        L.d(TAG, "startForeground() isForeground:" + isForeground);
        // Builds the notification only once per foreground session. Needs a non-empty monitorList
        // for get(0).
        if (!isForeground) {
            Intent backIntent = new Intent(this, MainActivity.class);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            backIntent.putExtra(INTENT_STOP_BUS, monitorList.get(0));
            // Request code 1 with FLAG_UPDATE_CURRENT means this and the result notification share
            // one activity PendingIntent. The newest extras replace the older ones.
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent serviceIntent = new Intent(this, BusArrivingService.class);
            serviceIntent.setAction(ACTION_MONITOR_STOP);
            // Request code 2 keeps the stop action apart from the dismiss PendingIntent, which
            // uses code 1 for the same service class.
            PendingIntent pendingServiceIntent = PendingIntent.getService(this, 2, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            L.d(TAG, "pendingActivityIntent:" + pendingActivityIntent
                    + " pendingServiceIntent:" + pendingServiceIntent);

            NotificationCompat.Action notiAction = new NotificationCompat.Action.Builder(R.drawable.noti_stop,
                    getString(R.string.monitor_noti_stop_monitoring), pendingServiceIntent)
                    .build();

            // Channels only exist from Android O on. Below that, the builder ignores the channel
            // id.
            String channelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createUpdateNotificationChannel();
            }

            updateNotiBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.monitor_noti_start_monitoring))
                    .setContentIntent(pendingActivityIntent)
                    .setWhen(System.currentTimeMillis())
                    .setChannelId(channelId)
                    .addAction(notiAction)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.noti_logo);
            // Foreground state keeps the service alive while buses are monitored. updateNoti later
            // reposts under the same NOTI_ID to refresh the text.
            startForeground(NOTI_ID, updateNotiBuilder.build());
            isForeground = true;
        }
    }

    private void showResultNoti(StopBus stopBus, String load) {
        L.d(TAG, "showResultNoti() load:" + load);
        Intent backIntent = new Intent(this, MainActivity.class);
        backIntent.putExtra(INTENT_STOP_BUS, stopBus);
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(this, BusArrivingService.class);
        deleteIntent.setAction(ACTION_NOTI_DISMISS);
        PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.noti_dismiss,
                getString(R.string.noti_dismiss), pendingDeleteIntent)
                .build();

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createResultNotificationChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(
                getString(R.string.monitor_noti_title,
                        stopBus.getBus().getNo(),
                        stopBus.alertTime / 60,
                        load))
                .setContentText(
                        getString(R.string.monitor_noti_content,
                                stopBus.getBus().getNo(),
                                stopBus.getStop().getName()))
                .setContentIntent(pendingActivityIntent)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.noti_logo)
                .addAction(action)
                .setVibrate(new long[]{0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000})
                .setWhen(System.currentTimeMillis());
        Notification noti = builder.build();
        noti.defaults |= Notification.DEFAULT_SOUND;
        noti.defaults |= Notification.DEFAULT_LIGHTS;
        // Reuses NOTI_ID, so this replaces any monitoring notification still showing.
        mNotifyManager.notify(NOTI_ID, noti);
    }

    private String createResultNotificationChannel() {
        L.d(TAG, "createResultNotificationChannel");
        String channelId = "bus-arrived";
        String channelName = "Notify you when bus arrived.";
        // Creating a channel that already exists leaves the user's settings in place, so calling
        // this on every alert is harmless.
        NotificationChannel mChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.enableVibration(true);
        mChannel.enableLights(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotifyManager.createNotificationChannel(mChannel);
        return channelId;
    }

    private String createUpdateNotificationChannel() {
        L.d(TAG, "createUpdateNotificationChannel");
        String channelId = "bus-coming";
        String channelName = "Show bus timing in notification.";
        // Low importance keeps the 10 second updates silent.
        NotificationChannel mChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        mChannel.enableVibration(false);
        mChannel.enableLights(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotifyManager.createNotificationChannel(mChannel);
        return channelId;
    }

    /**
     * Update monitor noti. If there is any bus which is arriving at the station, stop all monitoring.
     */
    private void updateNoti() {
        L.d(TAG, "updateNoti().");
        // A null timer means monitoring ended while this fetch was still running. The result is
        // dropped so no stale update is posted.
        if (timer == null) {
            // all are stopped
            return;
        }
        // onDestroy sets busServiceMap to null, and this can run after it.
        if (busServiceMap == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String loadOfNearestBus = "";
        StopBus arrivedStopBus = null;
        for (StopBus stopBus : monitorList) {
            int stopBusId = stopBus.getId();
            BusServiceEle busService = busServiceMap.get(stopBusId);
            L.d(TAG, "updateNoti() busNo:" + stopBus.getBus().getNo()
                    + " stopName:" + stopBus.getStop().getName());
            if (busService == null) {
                continue;
            }
            int nextBusTime = -1;
            int seq = stopBus.monitorBusSeq;
            int preBusArrTime = stopBus.preBusArrTime;
            L.d(TAG, "seq :" + seq + " preBusArrTime:" + preBusArrTime);

            String loadOfBus1 = FormatUtils.getBusLoad(busService, 1);
            String loadOfBus2 = FormatUtils.getBusLoad(busService, 2);
            String loadOfBus3 = FormatUtils.getBusLoad(busService, 3);

            int bus1Time = FormatUtils.getNextTime(busService, 1);
            int bus2Time = FormatUtils.getNextTime(busService, 2);
            int bus3Time = FormatUtils.getNextTime(busService, 3);
            L.d(TAG, "bus1Time:" + bus1Time + " bus2Time:" + bus2Time + " bus3Time:" + bus3Time);

            // monitorBusSeq picks which of the three upcoming buses is watched. A bus whose time
            // is at or below preBusArrTime counts as one the user lets pass, so the next one is
            // taken instead. With seq 2, preBusArrTime 120 and bus1Time 90, bus 2 is used. With
            // bus1Time 150, bus 1 is still used.
            switch (seq) {
                case 1:
                    nextBusTime = bus1Time;
                    loadOfNearestBus = loadOfBus1;
                    break;
                case 2:
                    if (bus1Time <= preBusArrTime) {
                        nextBusTime = bus2Time;
                        loadOfNearestBus = loadOfBus2;
                    } else {
                        nextBusTime = bus1Time;
                        loadOfNearestBus = loadOfBus1;
                    }
                    break;
                case 3:
                    if (bus1Time <= preBusArrTime) {
                        if (bus2Time <= preBusArrTime) {
                            nextBusTime = bus3Time;
                            loadOfNearestBus = loadOfBus3;
                        } else {
                            nextBusTime = bus2Time;
                            loadOfNearestBus = loadOfBus2;
                        }
                    } else {
                        nextBusTime = bus1Time;
                        loadOfNearestBus = loadOfBus1;
                    }
                    break;
                default:
                    break;
            }
            L.d(TAG, "nextBusTime:" + nextBusTime + " alertTime:" + stopBus.alertTime);
            // nextBusTime stays -1 when seq is not 1, 2 or 3. Such an entry is neither alerted nor
            // listed.
            if (nextBusTime == -1) {
                L.e(TAG, "nextBusTime == -1");
                continue;
            }
            // Alerts once the chosen bus is within alertTime plus a 45 second margin, all in
            // seconds. With alertTime 300, a nextBusTime of 340 fires and 360 does not.
            if (nextBusTime <= stopBus.alertTime + 45) {
                L.d(TAG, "It's time.");
                arrivedStopBus = stopBus;
                // Stops at the first bus that is due. loadOfNearestBus then holds that entry's
                // value for the result notification.
                break;
            }
            // Integer division rounds down to whole minutes, so 340 seconds shows as 5.
            sb.append(getString(R.string.monitor_noti_title, stopBus.getBus().getNo(), nextBusTime / 60, loadOfNearestBus));
            sb.append("\n");
        }
        L.d(TAG, "arrivedStopBus==null :" + (arrivedStopBus == null));
        // The foreground notification has to be removed before the result is posted. Both use
        // NOTI_ID, so stopForeground(true) called afterwards would remove the result notification
        // as well. By the later stopForeground() call, isForeground is already false, so that call
        // only cancels the timer and may stop the service.
        if (arrivedStopBus != null) {
            if (isForeground) {
                stopForeground(true);
                isForeground = false;
            }
            showResultNoti(arrivedStopBus, loadOfNearestBus);
            monitorList.clear();
            sendMonitorList();
            stopForeground();
        } else {
            // When no entry has data yet, the notification keeps its previous text instead of
            // being blanked.
            if (!"".equals(sb.toString())) {
                updateNotiBuilder.setContentText(sb.toString());
                updateNotiBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb.toString()));
                mNotifyManager.notify(NOTI_ID, updateNotiBuilder.build());
            }
        }
    }

    private void sendMonitorList() {
        L.d(TAG, " sendMonitorList() outMessenger==null? " + (outMessenger == null));
        if (outMessenger != null) {
            Message message = Message.obtain();
            try {
                // The live list itself is sent, not a copy.
                message.obj = monitorList;
                outMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy().");
        outMessenger = null;
        // updateNoti and QueryBusTimeTask both check these fields for null, since a fetch can
        // finish after destruction.
        monitorList = null;
        busServiceMap = null;
        mNotifyManager = null;
        stopForeground(true);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private static class QueryBusTimeTask extends AsyncTask<StopBus, Void, Boolean> {
        /**
         * A weak reference keeps a pending request from holding the service in memory after it is
         * destroyed.
         */
        private WeakReference<BusArrivingService> monitorServiceWr;

        QueryBusTimeTask(BusArrivingService monitorService) {
            this.monitorServiceWr = new WeakReference<>(monitorService);
        }

        @Override
        protected Boolean doInBackground(StopBus... stopBuses) {
            boolean isSuccess = true;
            if (stopBuses != null) {
                for (StopBus stopBus : stopBuses) {
                    try {
                        String stopNo = stopBus.getStop().getNo();
                        String busNo = stopBus.getBus().getNo();
                        BusArrivalEle busArrivalEle = DataApi.queryBusArrival(stopNo, busNo);
                        if(busArrivalEle != null) {
                            List<BusServiceEle> services = busArrivalEle.getServices();
                            if (services != null) {
                                for(BusServiceEle service :services) {
                                // The service may have been destroyed or collected while the
                                // request ran. The map is then left untouched. Each service in the
                                // response overwrites the previous one under the same key, so the
                                // last one wins.
                                if (monitorServiceWr.get() != null && monitorServiceWr.get().busServiceMap != null) {
                                    monitorServiceWr.get().busServiceMap.put(stopBus.getId(), service);
                                 }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // One failed stop does not stop the others from being fetched. Any failure
                        // skips the notification update for this whole round.
                        isSuccess = false;
                    }
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (monitorServiceWr.get() != null) {
                if (success) {
                    monitorServiceWr.get().updateNoti();
                } else {
                    L.e(TAG, "QueryBusTimeTask not success.");
                }
            }
        }
    }
}
