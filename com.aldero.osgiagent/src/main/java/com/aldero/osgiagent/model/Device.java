package com.aldero.osgiagent.model;

/**
 * A device known to the agent.
 */
public class Device {

    private final String id;
    private final String name;

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** @return the device identifier */
    public String getId() {
        return id;
    }

    /** @return the device's display name */
    public String getName() {
        return name;
    }
}
