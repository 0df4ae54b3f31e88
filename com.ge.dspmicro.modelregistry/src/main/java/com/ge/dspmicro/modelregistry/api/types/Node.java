/*
 * Serializable base type of model elements, pairing a NodeId with a label and a description.
 */
package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;

/**
 * The base of every element of the model: its NodeId, a label and a description.
 */
public class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private NodeId nodeId;
    /**
     * Both start as empty strings, so a Node built by either of the first two constructors never
     * returns null for them. They can become null only through a setter or the three-argument
     * constructor.
     */
    private String label = new String();
    private String description = new String();

    public Node() {
        // The id comes from NodeId's own no-argument constructor.
        this(new NodeId());
    }

    public Node(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public Node(NodeId nodeId, String label, String description) {
        this.nodeId = nodeId;
        this.label = label;
        this.description = description;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public void setNodeId(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
