package com.ge.dspmicro.device.api.config;

/**
 * How a configuration file changed.
 */
public enum ConfigFileChangeType {
    /** A new file. */
    ADDED,
    /** A file written over. */
    REPLACED,
    /** A removed file. */
    DELETED
}
