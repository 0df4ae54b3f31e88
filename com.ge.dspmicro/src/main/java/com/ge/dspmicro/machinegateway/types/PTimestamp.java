package com.ge.dspmicro.machinegateway.types;

/**
 * A point in time, in milliseconds since the epoch.
 */
public class PTimestamp {

    private final long timeMilliseconds;

    /**
     * A timestamp of now.
     */
    public PTimestamp() {
        this(System.currentTimeMillis());
    }

    /**
     * @param timeMilliseconds milliseconds since the epoch
     */
    public PTimestamp(long timeMilliseconds) {
        this.timeMilliseconds = timeMilliseconds;
    }

    /**
     * @return milliseconds since the epoch
     */
    public long getTimeMilliseconds() {
        return this.timeMilliseconds;
    }
}
