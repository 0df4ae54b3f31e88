/*
 * A Node describing a machine by model and serial number that owns a mutable list of DataSource
 * objects, which the registry's data source lookups walk; @XmlRootElement lets JAXB marshal it as
 * a root element.
 */
package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Machine extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private String model = new String();
    private String serial = new String();
    /**
     * Never null: it starts empty, and setDataSource replaces a null argument with a new empty
     * list.
     */
    private List<DataSource> dataSourceList = new ArrayList<DataSource>();

    public Machine() {
    }

    public Machine(NodeId nodeId) {
        super(nodeId);
    }

    public Machine(NodeId nodeId, String label, String description, String model, String serial) {
        super(nodeId, label, description);
        this.model = model;
        this.serial = serial;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Returns the live list, not a copy, so a caller's adds or removes change this Machine,
     * including the instance the registry holds.
     */
    public List<DataSource> getDataSource() {
        return dataSourceList;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show up here.
     */
    public void setDataSource(List<DataSource> dataSourceList) {
        if (dataSourceList == null) {
            this.dataSourceList = new ArrayList<DataSource>();
        } else {
            this.dataSourceList = dataSourceList;
        }
    }

    public boolean addDataSource(DataSource ds) {
        return dataSourceList.add(ds);
    }

    /**
     * Removes the first element equal to ds and returns false when none matches.
     */
    public boolean removeDataSource(DataSource ds) {
        return dataSourceList.remove(ds);
    }
}
