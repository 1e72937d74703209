package com.gardatro.sgbuses.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One row per bus service at one stop in one direction. The fields below hold the stop's place on
 * that route and the service's first and last bus times there.
 */
@DatabaseTable(tableName = "stop_buses")
public class StopBus implements Serializable {
    /**
     * Kept at 1, so serialized copies still read after a change that keeps the field layout.
     */
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * ORMLite stores only the stop's id in stop_id. Without foreignAutoRefresh, a loaded row's
     * Stop holds just that id until it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = "stop_id")
    private Stop stop;
    @DatabaseField(foreign = true, columnName = "bus_id")
    private Bus bus;
    /**
     * The route direction; the rows loaded here use 1 and 2.
     */
    @DatabaseField
    private int direction;
    // Kilometres from the start of the route.
    @DatabaseField
    private double distance;
    @DatabaseField
    private String operator;
    /**
     * Position of the stop along the route in this direction. A route's stops come back in this
     * order, whatever order the rows were stored in.
     */
    @DatabaseField
    private int stopSequence;
    // Times as "HHmm" strings.
    @DatabaseField
    private String wdFirstBus;
    @DatabaseField
    private String wdLastBus;
    @DatabaseField
    private String satFirstBus;
    @DatabaseField
    private String satLastBus;
    @DatabaseField
    private String sunFirstBus;
    @DatabaseField
    private String sunLastBus;
    /**
     * Set by the user; a reload of the tables keeps it.
     */
    @DatabaseField
    private boolean favorite;

    // Not stored: screen and arrival monitor state.
    private boolean updating;
    private boolean monitoring;
    public int alertTime;
    public int monitorBusSeq;
    public int preBusArrTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Bus getBus() {
        return bus;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public int getStopSequence() {
        return stopSequence;
    }

    public void setStopSequence(int stopSequence) {
        this.stopSequence = stopSequence;
    }

    public String getWdFirstBus() {
        return wdFirstBus;
    }

    public void setWdFirstBus(String wdFirstBus) {
        this.wdFirstBus = wdFirstBus;
    }

    public String getWdLastBus() {
        return wdLastBus;
    }

    public void setWdLastBus(String wdLastBus) {
        this.wdLastBus = wdLastBus;
    }

    public String getSatFirstBus() {
        return satFirstBus;
    }

    public void setSatFirstBus(String satFirstBus) {
        this.satFirstBus = satFirstBus;
    }

    public String getSatLastBus() {
        return satLastBus;
    }

    public void setSatLastBus(String satLastBus) {
        this.satLastBus = satLastBus;
    }

    public String getSunFirstBus() {
        return sunFirstBus;
    }

    public void setSunFirstBus(String sunFirstBus) {
        this.sunFirstBus = sunFirstBus;
    }

    public String getSunLastBus() {
        return sunLastBus;
    }

    public void setSunLastBus(String sunLastBus) {
        this.sunLastBus = sunLastBus;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
    }

    /**
     * Identity is the generated id alone. Rows not yet stored all have id 0, so they equal each
     * other and share one hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StopBus)) return false;
        return id == ((StopBus) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
