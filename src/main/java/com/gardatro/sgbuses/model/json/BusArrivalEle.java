package com.gardatro.sgbuses.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// A DataMall BusArrivalv2 reply.
public class BusArrivalEle {
    /**
     * Gson leaves this null when the reply has no Services key.
     */
    @SerializedName("Services")
    private List<BusServiceEle> services;

    public List<BusServiceEle> getServices() {
        return services;
    }
}
