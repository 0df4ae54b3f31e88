package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;

public class DataValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private DateTime time;
    private Variant value;
    private StatusCode quality;

    public DataValue() {
        time = new DateTime();
        value = new Variant();
        quality = StatusCode.UNCERTAIN;
    }

    public DataValue(DateTime time, Variant value, StatusCode quality) {
        this.time = time;
        this.value = value;
        this.quality = quality;
    }

    /**
     * @return the timestamp
     */
    public DateTime getTimestamp() {
        return time;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(DateTime timestamp) {
        this.time = timestamp;
    }

    /**
     * @return the value
     */
    public Variant getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(Variant value) {
        this.value = value;
    }

    /**
     * @return the quality
     */
    public StatusCode getQuality() {
        return quality;
    }

    /**
     * @param quality the quality to set
     */
    public void setQuality(StatusCode quality) {
        this.quality = quality;
    }

}
