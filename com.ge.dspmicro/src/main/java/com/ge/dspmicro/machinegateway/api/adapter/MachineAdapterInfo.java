package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * What a machine adapter says of itself.
 */
public class MachineAdapterInfo {

    private final String name;
    private final String type;
    private final String description;
    private final String version;

    /**
     * @param name the adapter's name
     * @param type the adapter's type
     * @param description the adapter's description
     * @param version the adapter's version
     */
    public MachineAdapterInfo(String name, String type, String description, String version) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.version = version;
    }

    /** @return the adapter's name */
    public String getName() {
        return this.name;
    }

    /** @return the adapter's type */
    public String getType() {
        return this.type;
    }

    /** @return the adapter's description */
    public String getDescription() {
        return this.description;
    }

    /** @return the adapter's version */
    public String getVersion() {
        return this.version;
    }
}
