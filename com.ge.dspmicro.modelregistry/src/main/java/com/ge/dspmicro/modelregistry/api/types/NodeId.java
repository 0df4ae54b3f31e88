package com.ge.dspmicro.modelregistry.api.types;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * The unique identifier for all nodes in the model.
 * <p>
 * A Node ID consists of two parts:
 * <ul>
 * <li>An id that uniquely identifies a Node in a Namespace</li>
 * <li>A namespace that defines the coordinate system for the id</li>
 * </ul>
 *
 */
public class NodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int UID_LENGTH = 10;
    public static final String UID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    public static final int UID_CHARS_LENGTH = UID_CHARS.length();
    public static final String NULL_NS = "";

    private static SecureRandom _rand = new SecureRandom();

    private String namespace;
    private String identifier;
    private UUID uuid;

    public NodeId() {
        this.namespace = NULL_NS;
        this.identifier = NodeId.generateId();
    }

    public NodeId(String namespace) {
        this.namespace = namespace;
        this.identifier = NodeId.generateId();
    }

    public NodeId(String namespace, String id) {
        this.namespace = namespace;
        this.identifier = id;
    }

    public static String generateId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < UID_LENGTH; i++) {
            sb.append(UID_CHARS.charAt(_rand.nextInt(UID_CHARS_LENGTH)));
        }
        return sb.toString();
    }

    /**
     * @return the namespace string
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @param namespace sets the namespace string
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * @return the id string
     */
    public String getId() {
        return identifier;
    }

    /**
     * @param id sets the id string
     */
    public void setId(String id) {
        this.identifier = id;
    }

    public String getUuid() {
        return uuid == null ? null : uuid.toString();
    }

    public void setUuid(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuidObject() {
        return uuid;
    }
}
