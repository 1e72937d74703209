package com.gardatro.sgbuses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.util.FormatUtils;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class FormatUtilsTest {
    /**
     * Parsing and formatting with the same pattern keeps whole seconds and an explicit offset, so
     * the times survive the round trip through Gson.
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * Captured per test instance so restoreZone can put back the zone that messagesAt replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void nextTimeAndLoadByIndex() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.ENGLISH);
        int[] secs = {120, 600, 1500};
        String[] at = new String[3];
        for (int i = 0; i < 3; i++) {
            // The long literal keeps the product in long arithmetic, e.g. 1500 * 1000L = 1,500,000
            // ms ahead.
            at[i] = format.format(new Date(System.currentTimeMillis() + secs[i] * 1000L));
        }
        String json = String.format("{NextBus: {estimatedArrival: '%s', load: SDA}, NextBus2: {estimatedArrival: '%s', load: LSD},"
                + " NextBus3: {estimatedArrival: '%s', load: SEA}}", (Object[]) at);
        BusServiceEle service = new GsonBuilder().setDateFormat(PATTERN).create().fromJson(json, BusServiceEle.class);
        for (int i = 0; i < 3; i++) {
            int time = FormatUtils.getNextTime(service, i + 1);
            // Milliseconds are lost in formatting and time passes before reading, so the count can
            // only fall, by up to about 2 s.
            assertTrue(time >= secs[i] - 2 && time <= secs[i]);
        }
        // Only three buses are served, so index 4 gives -1, and index 0 gives a null load.
        assertEquals(-1, FormatUtils.getNextTime(service, 4));
        assertEquals("Standing Available", FormatUtils.getBusLoad(service, 1));
        assertEquals("Limited Standing", FormatUtils.getBusLoad(service, 2));
        assertEquals("Seats Available", FormatUtils.getBusLoad(service, 3));
        assertNull(FormatUtils.getBusLoad(service, 0));
    }

    @Test
    public void timingLabel() {
        long now = System.currentTimeMillis();
        // 150,000 ms is 2.5 min and shows as "2 min"; 30 s ahead shows "Arr".
        assertEquals("2 min", FormatUtils.formatTimingLabel(new Date(now + 150000)));
        assertEquals("Arr", FormatUtils.formatTimingLabel(new Date(now + 30000)));
        assertEquals("N.A", FormatUtils.formatTimingLabel(null));
    }

    @Test
    public void messagesFollowTheDaysServiceWindow() {
        StopBus stopBus = new StopBus();
        stopBus.setWdFirstBus("0530");
        stopBus.setWdLastBus("1100");
        stopBus.setSatFirstBus("1100");
        stopBus.setSatLastBus("1300");
        stopBus.setSunFirstBus("1300");
        stopBus.setSunLastBus("2330");
        String[] in = {"No", "Est."};
        String[] out = {"Not In", "Op."};
        assertArrayEquals(in, messagesAt(stopBus, DayOfWeek.WEDNESDAY, 10));
        // the last bus's minute is outside
        assertArrayEquals(out, messagesAt(stopBus, DayOfWeek.WEDNESDAY, 11));
        // Saturday runs 1100 to 1300 and Sunday 1300 to 2330, so hours 12 and 14 land on opposite
        // sides each day.
        assertArrayEquals(in, messagesAt(stopBus, DayOfWeek.SATURDAY, 12));
        assertArrayEquals(out, messagesAt(stopBus, DayOfWeek.SATURDAY, 14));
        assertArrayEquals(out, messagesAt(stopBus, DayOfWeek.SUNDAY, 12));
        assertArrayEquals(in, messagesAt(stopBus, DayOfWeek.SUNDAY, 14));
    }

    /** formatMessages with the default time zone's wall clock at about hour:00 on the given day. */
    private static String[] messagesAt(StopBus stopBus, DayOfWeek day, int hour) {
        // The zone's offset is the gap between UTC now and the wanted wall time, e.g. UTC Monday
        // 03:00 to Wednesday 10:00:30 gives +55 h 0 min 30 s.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // The 30 s past the hour keeps the wall clock inside that hour while formatMessages runs.
        LocalDateTime local = now.toLocalDate().with(TemporalAdjusters.nextOrSame(day)).atTime(hour, 0, 30);
        TimeZone.setDefault(new SimpleTimeZone((int) Duration.between(now, local).toMillis(), "test"));
        return FormatUtils.formatMessages(stopBus);
    }
}
