package com.aldero.osgiagent.model;

/**
 * A parameter of a device: an int id, a name and a value.
 */
public class Parameter {

    private final int id;
    private final String name;
    private final Object value;

    public Parameter(int id, String name, Object value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /** @return the parameter ID */
    public int getId() {
        return id;
    }

    /** @return the parameter's name */
    public String getName() {
        return name;
    }

    /** @return the parameter's value */
    public Object getValue() {
        return value;
    }
}
