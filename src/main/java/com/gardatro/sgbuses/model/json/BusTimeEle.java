package com.gardatro.sgbuses.model.json;

import java.io.Serializable;
import java.util.Date;

// One coming bus of a service; DataApi's deserializer fills it through the setters.
public class BusTimeEle implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the reply's arrival field is empty, as it is while the service is not running.
     */
    private Date estimatedArrival;
    /**
     * Load code as the reply gives it, such as SEA, SDA or LSD.
     */
    private String load;
    private String feature;
    private String type;
    /**
     * Both stay 0 unless the deserializer sets a position.
     */
    private double latitude;
    private double longitude;
    private int visitNumber;

    public Date getEstimatedArrival() {
        return estimatedArrival;
    }

    public void setEstimatedArrival(Date estimatedArrival) {
        this.estimatedArrival = estimatedArrival;
    }

    public String getLoad() {
        return load;
    }

    public void setLoad(String load) {
        this.load = load;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setVisitNumber(int visitNumber) {
        this.visitNumber = visitNumber;
    }
}
