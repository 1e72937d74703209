package com.gardatro.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gardatro.lib.utils.HttpService;
import com.gardatro.sgbuses.db.DbManager;
import com.gardatro.sgbuses.model.Bus;
import com.gardatro.sgbuses.model.Stop;
import com.gardatro.sgbuses.model.StopBus;
import com.gardatro.sgbuses.model.json.BusServiceEle;
import com.gardatro.sgbuses.model.json.BusTimeEle;
import com.gardatro.sgbuses.util.AppUtils;
import com.gardatro.sgbuses.util.DataApi;
import com.gardatro.sgbuses.util.PopulateUtils;

import datamall.BusArrivalServer;

import org.json.JSONArray;
import org.junit.Test;

import java.io.IOException;
import java.net.URL;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataLayerTest extends AppTest {

    @Test
    public void populateFillsTheTablesAndAReloadKeepsTheUsersFavourites() throws Exception {
        AppUtils.init(app);
        DbManager.init(app);
        DbManager db = DbManager.getInstance();
        List<Integer> progress = new ArrayList<>();
        // The callback receives progress figures; the last one is 100 once the load completes.
        PopulateUtils.populateDb(app, progress::add);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(6, db.getStopsByRoute("10", 2).size());
        // rows stored out of stop order come back in it
        db.persistStopBus(new JSONArray("[['12',1,0.4,'SBST','','','09011',2,'','','',''],"
                + "['12',1,0,'SBST','','','04167',1,'','','','']]"), p -> { }, 0, 1);
        assertEquals(Arrays.asList("04167", "09011"), stopNos(db.getStopsByRoute("12", 1)));
        assertEquals(3, db.searchBuses("10").size());
        assertTrue(db.searchBuses("0").isEmpty());

        Stop stop = db.searchStops("08057").get(0);
        StopBus stopBus = db.getStopBus(stop, db.getBusesByNo("100").get(0));
        assertEquals(3, stopBus.getStopSequence());
        stopBus.setFavorite(true);
        db.persistStopBus(stopBus);
        stop.setFavorite(true);
        stop.setBookmarkName("Work");
        stop.setCollapsed(true);
        stop.setOrderId(2);
        db.persistStop(stop);
        Bus bus = db.getBusesByNo("225G").get(0);
        bus.setFavorite(true);
        db.persistBus(bus);

        // A second load rebuilds the tables from the raw data. The route 12 rows added above are
        // gone, while the favourites, bookmark name, collapsed state and order are carried over.
        PopulateUtils.populateDb(app, progress::add);
        assertEquals(6, db.getStopsByRoute("10", 2).size());
        assertTrue(db.getStopsByRoute("12", 1).isEmpty());
        stopBus = db.getFavoriteStopBuses().get(0);
        assertEquals("1001", stopBus.getBus().getId());
        assertEquals(3, stopBus.getStopSequence());
        stop = db.getFavoriteStops().get(0);
        assertEquals("08057", stop.getNo());
        assertEquals("Work", stop.getBookmarkName());
        assertTrue(stop.isCollapsed());
        assertEquals(2, stop.getOrderId());
        assertEquals("225G1", db.getFavoriteBuses().get(0).getId());
        // Each favourite is kept once; the reload does not duplicate it.
        assertEquals(1, db.getFavoriteStopBuses().size());
        assertEquals(1, db.getFavoriteStops().size());
        assertEquals(1, db.getFavoriteBuses().size());
    }

    @Test
    public void arrivalQueryReadsTheStandInsReplyAndItsErrors() throws Exception {
        URL url = new URL("http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2?BusStopCode=08057");
        String body = HttpService.doLTAGet(url);
        // The reply echoes the stop code queried.
        assertTrue(body, body.contains("\"BusStopCode\":\"08057\""));

        long now = System.currentTimeMillis();
        List<String> nos = new ArrayList<>();
        for (BusServiceEle service : DataApi.queryBusArrival("08057", null).getServices()) {
            nos.add(service.getServiceNo());
            // at noon every service comes at least every 10 minutes; a loop's two calls may coincide
            long before = now;
            long latest = now + 15 * 60000;
            for (BusTimeEle bus : new BusTimeEle[]{service.getNextBus(), service.getNextBus2(), service.getNextBus3()}) {
                long at = bus.getEstimatedArrival().getTime();
                assertTrue(at >= before && at <= latest);
                // the stand-in's timetable runs on whole minutes
                assertEquals(0, at % 60000);
                assertTrue(Arrays.asList("SEA", "SDA", "LSD").contains(bus.getLoad()));
                assertTrue(bus.getLatitude() > 1.29 && bus.getLatitude() < 1.31);
                assertTrue(bus.getLongitude() > 103.83 && bus.getLongitude() < 103.85);
                before = at;
                latest = at + 15 * 60000;
            }
        }
        // Services come in this order.
        assertEquals(Arrays.asList("10", "100", "225G"), nos);

        // about 03:00 at the stand-in: no service runs, it sends empty fields
        server.stop();
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Offset that puts the server's clock at about 03:00, folded into -720..719 minutes. At
        // 14:30 UTC, minute 870, it is -690 minutes (-11:30). Unfolded, 180 - 1439 would reach
        // about -21 h, past ZoneOffset's ±18 h limit.
        int offset = Math.floorMod(3 * 60 - utcMinute + 720, 1440) - 720;
        server = BusArrivalServer.start(app.getResources().openRawResource(R.raw.bus_routes),
                ZoneOffset.ofTotalSeconds(offset * 60));
        BusServiceEle service = DataApi.queryBusArrival("08057", "10").getServices().get(0);
        assertEquals("10", service.getServiceNo());
        assertNull(service.getNextBus().getEstimatedArrival());

        // From here the server answers with HTTP 500, which doLTAGet must raise as an IOException.
        server.setFailing(true);
        try {
            HttpService.doLTAGet(url);
            fail("no error on HTTP 500");
        } catch (IOException expected) {
        }
    }

    private static List<String> stopNos(List<Stop> stops) {
        List<String> nos = new ArrayList<>();
        for (Stop stop : stops) {
            nos.add(stop.getNo());
        }
        return nos;
    }
}
