package com.gardatro.sgbuses.util;

import android.graphics.Color;

import com.gardatro.sgbuses.R;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;

import java.util.Calendar;
import java.util.Date;

/**
 * Some util functions used to simplify the jobs.
 */
public class FormatUtils {
    /**
     * The the bus load from bus info.
     * <p/>
     * #Returns
     * "LSD": [Limited Standing] Standing Availability for buses, Limited Standing
     * "SEA": [Seats Available] Seating Availability for buses, Seats Available
     * "SDA": [Standing Available] Standing Availability for buses, Standing Available
     * <p/>
     * TODO Support localized string
     *
     * @param serviceEle {@link BusServiceEle}
     * @param index      1: next bus, 2: next bus 2, 3: next bus 3
     * @return The load included Limited Standing, Seats Available, or Standing Available
     */
    public static String getBusLoad(BusServiceEle serviceEle, int index) {
        // Any index other than 1 to 3, or a missing bus, gives an empty load, and formatLoadLabel
        // turns that into null.
        String busLoad = "";
        if (serviceEle != null) {
            switch (index) {
                case 3:
                    if (serviceEle.getNextBus3() != null)
                        busLoad = serviceEle.getNextBus3().getLoad();
                    break;

                case 2:
                    if (serviceEle.getNextBus2() != null)
                        busLoad = serviceEle.getNextBus2().getLoad();
                    break;

                case 1:
                    if (serviceEle.getNextBus() != null)
                        busLoad = serviceEle.getNextBus().getLoad();
                    break;
            }
        }
        return formatLoadLabel(busLoad);
    }

    /**
     * Get the next bus arrival timing by index
     *
     * @param serviceEle {@link BusServiceEle}
     * @param index      1: bus 1, 2: bus 2, 3: bus 3
     * @return int when is the next bus in seconds.
     */
    public static int getNextTime(BusServiceEle serviceEle, int index) {
        if (serviceEle != null) {
            switch (index) {
                case 3:
                    if (serviceEle.getNextBus3() != null)
                        return formatTiming(serviceEle.getNextBus3().getEstimatedArrival());
                    break;

                case 2:
                    if (serviceEle.getNextBus2() != null)
                        return formatTiming(serviceEle.getNextBus2().getEstimatedArrival());
                    break;

                case 1:
                    if (serviceEle.getNextBus() != null)
                        return formatTiming(serviceEle.getNextBus().getEstimatedArrival());
                    break;
            }
        }
        // -1 means no timing is known, the same as a null arrival date.
        return -1;
    }

    /**
     * Return the timing in seconds
     */
    private static int formatTiming(Date date) {
        if (date != null) {
            long baseTiming = System.currentTimeMillis();
            long estimatedTiming = date.getTime();
            // The cast binds before the division, so the millisecond difference is cut to int
            // first. Past arrivals give negative seconds.
            return (int) (estimatedTiming - baseTiming) / 1000;
        }
        return -1;
    }

    /**
     * The upcoming bus arrival timing.
     *
     * @param date {@link Date}
     * @return 'Arr', 'mins', or 'N.A'.
     */
    public static String formatTimingLabel(Date date) {
        if (date != null) {
            long baseTiming = System.currentTimeMillis() / 1000;
            long estimatedTiming = date.getTime() / 1000;
            // Whole minutes, rounded toward zero; anything under one minute, including a past
            // time, shows "Arr".
            int timing = (int) ((estimatedTiming - baseTiming) / 60);
            if (timing >= 1)
                return timing + " min";
            // TODO How should we present after timing up.
            // In this case, it would be Arr, but the bus already pass. right ?
            return "Arr";
        }
        return "N.A";
    }

    public static int formatLoadColor(String load) {
        if (load != null) {
            if (load.equals("LSD"))
                return Color.RED;
            else if (load.equals("SDA"))
                return Color.YELLOW;
            else if (load.equals("SEA"))
                return Color.GREEN;

        }
        // Unknown or null load shows as gray.
        return Color.GRAY;
    }

    public static int formatLoadResource(String load) {
        // Seat-available is also the fallback icon for unknown loads.
        int resId = R.drawable.btn_seat_available;
        if (load != null) {
            if (load.equals("LSD"))
                resId = R.drawable.btn_limited_standing;
            else if (load.equals("SDA"))
                resId = R.drawable.btn_standing_available;
            else if (load.equals("SEA"))
                resId = R.drawable.btn_seat_available;
        }
        return resId;
    }

    public static String formatLoadLabel(String load) {
        String loadLabel = null;
        if (load != null) {
            switch (load) {
                case "LSD":
                    loadLabel = "Limited Standing";
                    break;
                case "SDA":
                    loadLabel = "Standing Available";
                    break;
                case "SEA":
                    loadLabel = "Seats Available";
                    break;
            }
        }
        // Null when the code is unknown.
        return loadLabel;
    }

    public static String formatBusType(String type) {
        String format = "";
        // A null type throws, because switch on a String dereferences it; unknown codes give "".
        switch (type) {
            case "SD":
                format = "Single Deck";
                break;

            case "DD":
                format = "Double Deck";
                break;

            case "BD":
                format = "Bendy";
                break;
        }
        return format;
    }

    public static String[] formatMessages(StopBus activeStopBus) {
        // Default pair, replaced only when the current time falls inside the day's first to last
        // bus window.
        String[] messages = new String[]{
                "Not In",
                "Op."};
        if (activeStopBus != null) {
            try {
                String firstBus = null;
                String lastBus = null;
                Calendar calendar = Calendar.getInstance();
                // Saturday and Sunday have their own times; every other day uses the weekday
                // times.
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                switch (weekDay) {
                    case Calendar.SUNDAY:
                        firstBus = activeStopBus.getSunFirstBus();
                        lastBus = activeStopBus.getSunLastBus();
                        break;
                    case Calendar.SATURDAY:
                        firstBus = activeStopBus.getSatFirstBus();
                        lastBus = activeStopBus.getSatLastBus();
                        break;
                    default:
                        firstBus = activeStopBus.getWdFirstBus();
                        lastBus = activeStopBus.getWdLastBus();
                        break;
                }
                if (firstBus != null && lastBus != null) {
                    // Bus service timing
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int min = calendar.get(Calendar.MINUTE);
                    String timing = "";
                    // Builds a zero-padded HHmm string so it compares lexically with the stored
                    // times, e.g. 9:05 becomes "0905".
                    if (hour < 10)
                        timing += "0" + hour;
                    else
                        timing += hour;
                    if (min < 10)
                        timing += "0" + min;
                    else
                        timing += min;

                    // Both ends are strict, so the exact first or last bus minute counts as
                    // outside.
                    if (timing.compareTo(firstBus) > 0
                            && timing.compareTo(lastBus) < 0) {
                        messages[0] = "No";
                        messages[1] = "Est.";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return messages;
    }
}
