/*
 * Holds a data value as a single double; DataValue pairs it with a timestamp and a quality.
 */
package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;

public class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    private double valueDouble;

    /**
     * Zero by default, so a DataValue built without arguments reads 0 until set.
     */
    public Variant() {
        valueDouble = 0;
    }

    public Variant(double val) {
        valueDouble = val;
    }

    /**
     * @return the valueDouble
     */
    public double getValueDouble() {
        return valueDouble;
    }

    /**
     * @param valueDouble the valueDouble to set
     */
    public void setValueDouble(double valueDouble) {
        this.valueDouble = valueDouble;
    }

}
