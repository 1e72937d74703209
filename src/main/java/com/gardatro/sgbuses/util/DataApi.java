package com.gardatro.sgbuses.util;

import com.gardatro.lib.log.L;
import com.gardatro.lib.utils.HttpService;
import com.gardatro.sgbuses.model.json.BusArrivalEle;
import com.gardatro.sgbuses.model.json.BusTimeEle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DataApi {
    private static final String TAG = "DataApi";
    private static final String API_BUS_ARRIVAL = "http://datamall2.mytransport.sg/ltaodataservice/BusArrivalv2?";
    private static final String API_PLACER = "{PLACER}";
    private static final String API_PARAM_STOP_CODE = "BusStopCode=" + API_PLACER;
    private static final String API_PARAM_BUS_NO = "ServiceNo=" + API_PLACER;

    /**
     * Query bus timing
     *
     * @param stopId String stop id
     * @param busNo  String bus no
     */
    public static BusArrivalEle queryBusArrival(String stopId, String busNo) throws Exception {
        // The stop code is always sent; the service number is added only when it is non-empty.
        String params = API_PARAM_STOP_CODE.replace(API_PLACER, stopId);
        if (busNo != null && !"".equals(busNo)) {
            params += "&" + API_PARAM_BUS_NO.replace(API_PLACER, busNo);
        }
        URL url = new URL(API_BUS_ARRIVAL + params);

        String jsonStr = HttpService.doLTAGet(url);
        L.i(TAG, "queryBusArrival:" + jsonStr);

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BusTimeEle.class, new JsonDeserializer<BusTimeEle>() {
            // One formatter per adapter, built for each query call. SimpleDateFormat is not
            // thread-safe, but here it is not shared across calls.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);

            // Never throws. Any parse fault is logged and a partly filled element is returned.
            public BusTimeEle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                BusTimeEle ele = new BusTimeEle();
                try {
                    JsonObject jsonObject = (JsonObject) json;

                    // An empty arrival string means no estimate, so the date is left unset.
                    if (jsonObject.has("EstimatedArrival") && !"".equals(jsonObject.get("EstimatedArrival").getAsString()))
                        ele.setEstimatedArrival(df.parse(jsonObject.get("EstimatedArrival").getAsString()));
                    // Load and Feature are required; if either is missing, the outer catch stops
                    // the fields that follow.
                    ele.setLoad(jsonObject.get("Load").getAsString());
                    ele.setFeature(jsonObject.get("Feature").getAsString());
                    // Position, visit number and type are optional; a bad value leaves that field
                    // at its default.
                    if (jsonObject.get("Latitude") != null) {
                        try {
                            ele.setLatitude(jsonObject.get("Latitude").getAsDouble());
                        } catch (Exception e) {
                        }
                    }
                    if (jsonObject.get("Longitude") != null) {
                        try {
                            ele.setLongitude(jsonObject.get("Longitude").getAsDouble());
                        } catch (Exception e) {
                        }
                    }
                    try {
                        ele.setVisitNumber(jsonObject.get("VisitNumber").getAsInt());
                    } catch (Exception e) {
                    }
                    try {
                        ele.setType(jsonObject.get("Type").getAsString());
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return ele;
            }
        });
        // Lets NaN or Infinity be written without Gson throwing.
        builder.serializeSpecialFloatingPointValues();
        Gson gson = builder.create();
        return gson.fromJson(jsonStr, BusArrivalEle.class);
    }
}
