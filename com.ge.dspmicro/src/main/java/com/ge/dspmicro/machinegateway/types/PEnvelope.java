package com.ge.dspmicro.machinegateway.types;

/**
 * Wraps the raw value of a {@link PDataValue}.
 */
public class PEnvelope {

    private final Object value;

    /**
     * @param value the raw value
     */
    public PEnvelope(Object value) {
        this.value = value;
    }

    /**
     * @return the raw value
     */
    public Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
