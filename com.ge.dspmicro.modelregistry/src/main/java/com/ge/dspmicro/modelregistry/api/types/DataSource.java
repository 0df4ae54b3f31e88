/*
 * A Node that adds a symbolic name; the registry finds one by scanning its owning Machine's list
 * for a matching NodeId id.
 */
package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;

public class DataSource extends Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private String symbolicName = new String();

    public DataSource() {
    }

    public DataSource(NodeId nodeId) {
        super(nodeId);
    }

    /**
     * The full constructor hands label and description to Node; the other constructors leave
     * symbolicName as the empty string from its initializer.
     */
    public DataSource(NodeId nodeId, String label, String description, String symbolicName) {
        super(nodeId, label, description);
        this.symbolicName = symbolicName;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }

}
