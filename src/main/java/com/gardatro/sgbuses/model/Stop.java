package com.gardatro.sgbuses.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "stops")
public class Stop implements Serializable, ClusterItem {
    private static final long serialVersionUID = 1L;

    // The stop code, e.g. "01012".
    @DatabaseField(id = true)
    private String no;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lng;
    @DatabaseField
    private String name;
    @DatabaseField
    private String roadName;
    @DatabaseField
    private boolean favorite;
    @DatabaseField
    private String bookmarkName;
    @DatabaseField
    private boolean collapsed;
    @DatabaseField
    private int orderId;
    @ForeignCollectionField(eager = false)
    private ForeignCollection<StopBus> stopBuses;

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getBookmarkName() {
        return bookmarkName;
    }

    public void setBookmarkName(String bookmarkName) {
        this.bookmarkName = bookmarkName;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public ForeignCollection<StopBus> getStopBuses() {
        return stopBuses;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    @Override
    public String getTitle() {
        return name;
    }

    // Markers are matched back to their stops by this code.
    @Override
    public String getSnippet() {
        return no;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stop)) return false;
        return no != null && no.equals(((Stop) o).no);
    }

    @Override
    public int hashCode() {
        return no == null ? 0 : no.hashCode();
    }
}
