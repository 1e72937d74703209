package com.gardatro.sgbuses.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "buses")
public class Bus implements Serializable {
    private static final long serialVersionUID = 1L;

    // The service number followed by the direction, e.g. "101" for service 10 direction 1.
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String no;
    @DatabaseField
    private int direction;
    @DatabaseField
    private String name;
    @DatabaseField
    private String operator;
    @DatabaseField
    private String category;
    @DatabaseField
    private String loopDesc;
    @DatabaseField
    private String amPeakFreq;
    @DatabaseField
    private String amOffPeakFreq;
    @DatabaseField
    private String pmPeakFreq;
    @DatabaseField
    private String pmOffPeakFreq;
    @DatabaseField(foreign = true)
    private Stop origStop;
    @DatabaseField(foreign = true)
    private Stop destStop;
    @DatabaseField
    private boolean favorite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLoopDesc(String loopDesc) {
        this.loopDesc = loopDesc;
    }

    public String getAmPeakFreq() {
        return amPeakFreq;
    }

    public void setAmPeakFreq(String amPeakFreq) {
        this.amPeakFreq = amPeakFreq;
    }

    public String getAmOffPeakFreq() {
        return amOffPeakFreq;
    }

    public void setAmOffPeakFreq(String amOffPeakFreq) {
        this.amOffPeakFreq = amOffPeakFreq;
    }

    public String getPmPeakFreq() {
        return pmPeakFreq;
    }

    public void setPmPeakFreq(String pmPeakFreq) {
        this.pmPeakFreq = pmPeakFreq;
    }

    public String getPmOffPeakFreq() {
        return pmOffPeakFreq;
    }

    public void setPmOffPeakFreq(String pmOffPeakFreq) {
        this.pmOffPeakFreq = pmOffPeakFreq;
    }

    public Stop getOrigStop() {
        return origStop;
    }

    public void setOrigStop(Stop origStop) {
        this.origStop = origStop;
    }

    public Stop getDestStop() {
        return destStop;
    }

    public void setDestStop(Stop destStop) {
        this.destStop = destStop;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bus)) return false;
        return id != null && id.equals(((Bus) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
