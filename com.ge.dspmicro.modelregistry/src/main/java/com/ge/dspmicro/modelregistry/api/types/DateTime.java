/*
 * A point in time held as milliseconds since the epoch; with no setter, the value is fixed once
 * constructed.
 */
package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;

public class DateTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timeMilliseconds;

    /**
     * Captures the current wall-clock time, which is how DataValue's default constructor stamps
     * itself.
     */
    public DateTime() {
        timeMilliseconds = System.currentTimeMillis();
    }

    public DateTime(long timeMillis) {
        timeMilliseconds = timeMillis;
    }

    /**
     * Gets the time in milliseconds since epoch.
     *
     * @return the timeMilliseconds
     */
    public long getTimeMilliseconds() {
        return timeMilliseconds;
    }

}
