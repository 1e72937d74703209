package com.gardatro.sgbuses.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

// One service of a BusArrivalv2 reply with its next three buses.
public class BusServiceEle implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("ServiceNo")
    private String serviceNo;
    @SerializedName("Operator")
    private String operator;
    /**
     * Gson maps these by their JSON names. When no bus is coming, the reply still carries each
     * NextBus with empty fields, so check the values inside, not only these.
     */
    @SerializedName("NextBus")
    private BusTimeEle nextBus;
    @SerializedName("NextBus2")
    private BusTimeEle nextBus2;
    @SerializedName("NextBus3")
    private BusTimeEle nextBus3;

    public String getServiceNo() {
        return serviceNo;
    }

    public BusTimeEle getNextBus() {
        return nextBus;
    }

    public BusTimeEle getNextBus2() {
        return nextBus2;
    }

    public BusTimeEle getNextBus3() {
        return nextBus3;
    }
}
