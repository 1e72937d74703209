package com.gardatro.sgbuses.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.gardatro.lib.log.L;
import com.gardatro.sgbuses.MainActivity;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.StopBus;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Bus route alert service, driven by intent actions. Bus stops are refreshed from {@link DbManager}.
 * 1. ACTION_ALERT_ADD with start & dest bus stops adds an alert.
 * It compares the user's current location with the dest on each location update.
 * Once the dest is within 0.8km, it pops out a new notification to alert.
 * 2. ACTION_ALERT_REMOVE removes the alert.
 */

public class BusDestService extends Service {

    private static final String TAG = "BusDestService";

    /**
     * Location update interval of 30 seconds, in milliseconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 30 * 1000;
    /**
     * Fastest accepted update rate is the interval divided by 15, so 30000 / 15 = 2000 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 15;
    /**
     * The ongoing foreground notification and the arrival notification share this id, so the
     * arrival one replaces the ongoing one.
     */
    private static final int NOTI_ID = 456;

    private static final String ACTION_ALERT_ADD = "ACTION_ALERT_ADD";
    private static final String ACTION_ALERT_REMOVE = "ACTION_ALERT_REMOVE";
    private static final String ACTION_CONNECT = "ACTION_CONNECT";
    private static final String ACTION_DISCONNECT = "ACTION_DISCONNECT";
    private static final String ACTION_QUERY = "ACTION_QUERY";
    private static final String ACTION_QUIT = "ACTION_QUIT";
    private static final String ACTION_NOTI_DISMISS = "ACTION_NOTI_DISMISS";

    private static final String INTENT_MESSENGER = "INTENT_MESSENGER";
    public static final String INTENT_START_STOP_BUS = "INTENT_START_STOP_BUS";
    public static final String INTENT_END_STOP_BUS = "INTENT_END_STOP_BUS";
    /**
     * Alert lifecycle values held in status; STATUS_MONITOR_DONE means location updates are
     * active.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_MONITOR_DONE = 1;
    public static final int STATUS_MONITOR_REMOVE = 2;
    public static final int STATUS_DONE = 3;

    private boolean isForeground;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location mCurrentLocation;
    private Location mDestLocation;
    private NotificationManager mNotifyManager;
    private LocationRequest mLocationRequest;
    private NotificationCompat.Builder notiBuilder;
    private Messenger outMessenger;
    private LocationCallback mLocationCallback;
    private String notiTitle;
    private int status;

    // Start bus stop;
    private StopBus startStopBus;
    private StopBus endStopBus;

    public static void connectService(Activity activity, Messenger msgr) {
        Intent intent = new Intent(activity, BusDestService.class);
        intent.setAction(ACTION_CONNECT);
        intent.putExtra(INTENT_MESSENGER, msgr);
        activity.startService(intent);
    }

    public static void disconnectService(Activity activity) {
        startAction(activity, ACTION_DISCONNECT);
    }

    public static void quitService(Activity activity) {
        startAction(activity, ACTION_QUIT);
    }

    public static void queryService(Activity activity) {
        startAction(activity, ACTION_QUERY);
    }

    public static void removeAlert(Activity activity) {
        startAction(activity, ACTION_ALERT_REMOVE);
    }

    public static void addAlert(Activity activity, StopBus startBus, StopBus endBus) {
        Intent intent = new Intent(activity, BusDestService.class);
        intent.setAction(ACTION_ALERT_ADD);
        intent.putExtra(INTENT_START_STOP_BUS, startBus);
        intent.putExtra(INTENT_END_STOP_BUS, endBus);
        activity.startService(intent);
    }

    private static void startAction(Activity activity, String action) {
        Intent intent = new Intent(activity, BusDestService.class);
        intent.setAction(action);
        activity.startService(intent);
    }

    /**
     * Not bindable; callers talk to the service only through start intents and an optional
     * Messenger.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(TAG, " onCreate()");
        // The callback must exist before addAlert passes it to requestLocationUpdates.
        createLocationCallback();
        status = STATUS_INIT;
        mLocationRequest = createLocationRequest(UPDATE_INTERVAL_IN_MILLISECONDS);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d(TAG, " onStartCommand()");

        // A null intent or action is ignored; with START_NOT_STICKY the system does not restart
        // the service with a null intent.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            L.d(TAG, "Action:" + action);

            switch (action) {
                // Start alert as foreground
                case ACTION_ALERT_ADD:
                    startStopBus = (StopBus) intent.getSerializableExtra(INTENT_START_STOP_BUS);
                    endStopBus = (StopBus) intent.getSerializableExtra(INTENT_END_STOP_BUS);
                    addAlert();
                    break;

                case ACTION_ALERT_REMOVE:
                    removeAlert();
                    break;

                // Stop the service
                case ACTION_QUIT:
                    // While an alert is being monitored, quit is ignored so the service keeps
                    // tracking.
                    if (status != STATUS_MONITOR_DONE)
                        stopSelf();
                    break;

                // Send current alert status to caller
                case ACTION_QUERY:
                    sendAlertStatus();
                    break;

                case ACTION_CONNECT:
                    // Throws if the intent carries no extras at all.
                    outMessenger = (Messenger) intent.getExtras().get(INTENT_MESSENGER);
                    break;

                case ACTION_DISCONNECT:
                    outMessenger = null;
                    break;

                case ACTION_NOTI_DISMISS:
                    mNotifyManager.cancel(NOTI_ID);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on each location result; the dest location must already be set by addAlert, or the
     * distance lines throw.
     */
    private void onLocationCallback() {
        if (mCurrentLocation != null) {
            float accuracy = mCurrentLocation.getAccuracy();
            double lat = mCurrentLocation.getLatitude();
            double lng = mCurrentLocation.getLongitude();
            // Meters to KM
            accuracy /= 1000;

            // debug
            L.d(TAG, "accuracy:" + accuracy + " lat:" + lat + " lng:" + lng);
            L.d(TAG, "lat:" + mDestLocation.getLatitude() + " lng:" + mDestLocation.getLongitude());

            // Both dist and accuracy are turned into km so they can be compared with the 0.8 km
            // threshold.
            float dist = mCurrentLocation.distanceTo(mDestLocation);

            // Meters to KM
            dist /= 1000;
            notiBuilder.setContentText(getString(R.string.alert_noti_dist_to_dest, dist));
            // Reuses NOTI_ID, so this updates the ongoing notification in place; notiBuilder comes
            // from startForeground.
            mNotifyManager.notify(NOTI_ID, notiBuilder.build());

            // TODO To find a better algorithm to determine the bus diatance
            // 0.8 KM ~= 1 per minute
            if ((dist - accuracy) < 0.8) {
                // TODO Show the result.
                stopAlert();
                showResultNoti();
                // Return the result back.
                status = STATUS_DONE;
                sendAlertStatus();
            }
        }
    }

    private void showResultNoti() {
        L.d(TAG, "showResultNoti() ");
        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(this, MainActivity.class);
        // Carries the dest stop to MainActivity when the user taps the arrival notification.
        notifyIntent.putExtra(INTENT_END_STOP_BUS, endStopBus);
        // Creates the PendingIntent
        PendingIntent contentIntent =
                PendingIntent.getActivity(
                        this,
                        1,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        Intent dismissIntent =
                new Intent(this, BusDestService.class);
        dismissIntent.setAction(ACTION_NOTI_DISMISS);
        // Request code 1 here versus 2 for the remove action keeps the two service PendingIntents
        // distinct.
        PendingIntent pendingDismissIntent =
                PendingIntent.getService(
                        this,
                        1,
                        dismissIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.noti_dismiss, getString(R.string.noti_dismiss),
                pendingDismissIntent).build();

        // To clear all actions and add a new action
        notiBuilder.mActions.clear();

        notiBuilder.setContentTitle(notiTitle)
                .setContentText(getString(R.string.alert_noti_content_arriving_dest))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .addAction(action)
                .setVibrate(new long[]{0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000})
                .setWhen(System.currentTimeMillis());
        Notification notification = notiBuilder.build();
        // cancel setDefaults if you don't want to use the default sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        // TODO To verify: add the LED light
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        mNotifyManager.notify(NOTI_ID, notification);
    }

    /**
     * The start and end stops must already be set from the intent; a missing extra throws on
     * refresh.
     */
    private void addAlert() {
        L.d(TAG, "addAlert");

        // Either fine or coarse permission is enough to request updates.
        boolean permissionGiven = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!permissionGiven) {
            L.e(TAG, "addAlert() no permission.");
            Toast.makeText(this, "No location permission.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Refresh the stop entities
        DbManager.getInstance().refresh(endStopBus.getStop());
        DbManager.getInstance().refresh(startStopBus.getStop());
        notiTitle = getString(R.string.alert_noti_title,
                startStopBus.getStop().getName(), endStopBus.getStop().getName());

        mDestLocation = new Location(endStopBus.getStop().getName());
        mDestLocation.setLatitude(endStopBus.getStop().getLat());
        mDestLocation.setLongitude(endStopBus.getStop().getLng());

        // A second add while monitoring only replaces the stops and dest; updates and the
        // foreground state are not requested again.
        if (status != STATUS_MONITOR_DONE) {
            status = STATUS_MONITOR_DONE;
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            L.d(TAG, "requestLocationUpdates() " + task.isSuccessful());
                        }
                    });
            startForeground();
            sendAlertStatus();
        } else {
            L.d(TAG, "mRequestingLocationUpdates");
        }
    }

    private void removeAlert() {
        L.d(TAG, "removeAlert() status:" + status);
        stopAlert();
        status = STATUS_MONITOR_REMOVE;
        // With no connected caller there is nobody to report to, so the service stops itself.
        if (outMessenger == null)
            stopSelf();
        else {
            sendAlertStatus();
            startStopBus = null;
            endStopBus = null;
        }
    }

    private void stopAlert() {
        stopForeground(true);
        isForeground = false;
        // Updates are removed only when they were requested, which status MONITOR_DONE marks;
        // callers must change status after this call.
        if (status == STATUS_MONITOR_DONE)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {

                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            L.d(TAG, "removeLocationUpdates() " + task.isSuccessful());
                        }
                    });
    }

    private void startForeground() {
        L.d(TAG, "startForeground() isForeground:" + isForeground);

        // The guard stops a second foreground notification from being built while one is showing.
        if (!isForeground) {
            // Creates an Intent for the Activity
            Intent notifyIntent =
                    new Intent(this, MainActivity.class);
            notifyIntent.putExtra(INTENT_START_STOP_BUS, startStopBus);
            // Creates the PendingIntent
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            this,
                            1,
                            notifyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            Intent removeIntent =
                    new Intent(this, BusDestService.class);
            removeIntent.setAction(ACTION_ALERT_REMOVE);
            PendingIntent pendingRemoveIntent =
                    PendingIntent.getService(
                            this,
                            2,
                            removeIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.noti_stop, getString(R.string.alert_noti_remove),
                    pendingRemoveIntent).build();

            // Estimated distance between the two stops on the route.
            float dist = (float) (endStopBus.getDistance() - startStopBus.getDistance());
            L.d(TAG, "dist:" + dist);

            notiBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(notiTitle)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    // showed when noti in 'more view';
                    .setContentText(getString(R.string.alert_noti_dist_to_dest, dist))
                    .setOngoing(true)
                    .addAction(action)
                    .setSmallIcon(R.drawable.noti_logo);
            // This must run soon after the start command for the alert, or newer Android versions
            // stop the service.
            startForeground(NOTI_ID, notiBuilder.build());
            isForeground = true;
        }
    }

    private void sendAlertStatus() {
        L.d(TAG, " sendAlertStatus() ");
        if (outMessenger != null) {
            Message message = Message.obtain();
            message.obj = new Object[]{status == STATUS_MONITOR_DONE, startStopBus, endStopBus};
            try {
                outMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                super.onLocationResult(result);
                L.d(TAG, "onLocationResult()");
                mCurrentLocation = result.getLastLocation();
                onLocationCallback();
            }
        };
    }

    /**
     * Sets up the location request.
     */
    public static LocationRequest createLocationRequest(long interval) {
        // The interval comes from the caller, but the fastest interval is always the fixed 2000
        // ms.
        LocationRequest request = new LocationRequest();
        // Set the parameters for the request
        request.setInterval(interval);
        request.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        stopForeground(true);
        startStopBus = null;
        endStopBus = null;
        outMessenger = null;
        super.onDestroy();
    }
}
