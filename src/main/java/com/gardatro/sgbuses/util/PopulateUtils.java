package com.gardatro.sgbuses.util;

import android.content.Context;

import com.gardatro.lib.log.L;
import com.gardatro.lib.utils.CocoUtils;
import com.gardatro.lib.utils.IProgressCallback;
import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

public class PopulateUtils {
    private static final String TAG = "PopulateUtil";


    /**
     * Extracts every entry of the raw zip resource into the given folder, flat, keeping each
     * entry's own name. Entries are assumed to be plain files; an entry with a directory part
     * needs that directory to exist already.
     */
    public static void unpackZip(Context context, String path, int resId) throws Exception {
        L.d(TAG, "unpackZip()");
        InputStream is;
        ZipInputStream zis;

        is = context.getResources().openRawResource(resId);
        zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[1024];
        int i = 0;
        try {
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                FileOutputStream fout = new FileOutputStream(path + "/" + filename);

                // Copies the current entry in 1 KB chunks; read returns -1 at the end of this
                // entry, not of the whole archive.
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
                i++;
            }
        } finally {
            // Also closes the raw resource under the zip stream.
            zis.close();
        }
        L.d(TAG, "unpackZip() count:" + i);

    }

    /**
     * Rebuilds the database from the bundled route data while keeping the user's favorites.
     * Progress runs 5, then 5 to 15 for stops, 15 to 20 for services, 20 to 98 for routes, then
     * 100.
     */
    public static void populateDb(Context context, IProgressCallback progressCallback) throws Exception {
        L.d(TAG, "populateDb() Starts");
        long startTime = System.currentTimeMillis();
        File path = AppUtils.getInstance().getTempFolder();

        unpackZip(context, path.getPath(), R.raw.bus_routes);
        L.d(TAG, "unpackZip()");
        progressCallback.publishProgress1(5);
        List<StopBus> favStopBuses = DbManager.getInstance().getFavoriteStopBuses();
        if (favStopBuses != null) {
            // Loads each favorite's stop before the data is cleared, so the saved list still holds
            // the stop details when favorites are restored.
            for (StopBus stopBus : favStopBuses) {
                DbManager.getInstance().refresh(stopBus.getStop());
            }
        }
        List<Stop> favStops = DbManager.getInstance().getFavoriteStops();
        List<Bus> favBuses = DbManager.getInstance().getFavoriteBuses();

        // Clearing must come after favorites are read and before the new rows are written; reading
        // them afterwards would return nothing.
        DbManager.getInstance().clearData();

        String bus_stops = CocoUtils.readFile(new File(path, "bus_stops.json"));
        JSONArray busStopArr = new JSONArray(bus_stops);
        DbManager.getInstance().persistStops(busStopArr, progressCallback, 5, 10);

        String bus_services = CocoUtils.readFile(new File(path, "bus_services.json"));
        JSONArray busServArr = new JSONArray(bus_services);
        DbManager.getInstance().persistBuses(busServArr, progressCallback, 15, 5);

        String bus_routes = CocoUtils.readFile(new File(path, "bus_routes.json"));
        JSONArray busRouteArr = new JSONArray(bus_routes);
        DbManager.getInstance().persistStopBus(busRouteArr, progressCallback, 20, 78);

        // The unpacked JSON files are only needed for this import, so everything in the temp
        // folder is deleted.
        File[] listFiles = path.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
        progressCallback.publishProgress1(100);
        // restore favorites
        DbManager.getInstance().restoreFavStopBuses(favStopBuses);
        DbManager.getInstance().restoreFavStops(favStops);
        DbManager.getInstance().restoreFavBuses(favBuses);
        L.d(TAG, "populateDb Ends() :" + (System.currentTimeMillis() - startTime));
    }


}
