package com.gardatro.sgbuses.util;

import android.content.Context;

import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;

import java.io.File;
import java.util.List;

public class AppUtils {
    private static AppUtils instance;
    private Context ctx;

    /**
     * Double-checked lazy init; the application context is kept, so no Activity is held. Later
     * calls ignore their ctx.
     */
    public static AppUtils init(Context ctx) {
        if (instance == null) {
            synchronized (AppUtils.class) {
                if (instance == null)
                    instance = new AppUtils(ctx.getApplicationContext());
            }

        }
        return instance;
    }

    /**
     * Returns null until init has been called.
     */
    public static AppUtils getInstance() {
        return instance;
    }

    private AppUtils(Context ctx) {
        this.ctx = ctx;
    }

    private static final String BUS_ROUTES_FOLDER = "routes/";
    public File getRoutesFolder() {
        // TODO Get better storage folder
        File folder = new File(ctx.getCacheDir(),BUS_ROUTES_FOLDER);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    private static final String BUS_TEMP_FOLDER = "temp/";
    File getTempFolder() {
        // TODO Get better storage folder
        File folder = new File(ctx.getCacheDir(), BUS_TEMP_FOLDER);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }

    /**
     * Find a stop with given id
     *
     * @param id the stop code
     * @return The stop, null if not
     */
    public static Stop findStopById(String id, List<Stop> list) {
        if (id != null && list != null) {
            for (Stop stop : list) {
                // A stop with a null number in the list throws here; the first match wins.
                if (stop.getNo().equals(id)) {
                    return stop;
                }
            }
        }
        return null;
    }

    /**
     * @param busNo   String
     * @param stopBus list of {@link StopBus}
     * @return true if the stop bus array contains the given bus no
     */
    public static boolean containsBusNo(String busNo, List<StopBus> stopBus) {
        if (stopBus != null && busNo != null) {
            for (StopBus bus : stopBus) {
                // Null entries and entries without a bus are skipped.
                if (bus != null && bus.getBus() != null && busNo.equals(bus.getBus().getNo()))
                    return true;
            }
        }
        return false;
    }

    /**
     * @param busNo  String
     * @param buses list of {@link Bus}
     * @return true if the bus array contains the given bus no
     */
    public static boolean containsBusNo2(String busNo, List<Bus> buses) {
        if (buses != null && busNo != null) {
            for (Bus bus : buses) {
                if (bus != null && busNo.equals(bus.getNo()))
                    return true;
            }
        }
        return false;
    }

    public static StopBus getStopBusById(int id, List<StopBus> stopBus) {
        if (stopBus != null) {
            for (StopBus bus : stopBus) {
                // Returns the first entry whose id matches; null entries are skipped.
                if (bus != null && id == bus.getId())
                    return bus;
            }
        }
        return null;
    }
}
