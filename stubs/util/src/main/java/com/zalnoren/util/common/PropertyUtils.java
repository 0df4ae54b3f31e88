/*
 * Stand-in for the host's property utilities (outside code, no registry serves it): reads a framework
 * property, which falls back to the system properties, with a default.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Property look-ups with defaults.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * @param bc the bundle context whose framework properties are read; <code>null</code> reads the system properties
     * @param key the property name
     * @param def the value when the property is not set
     * @return the property's value, or <code>def</code>
     */
    public static String getProperty(BundleContext bc, String key, String def) {
        String value = bc != null ? bc.getProperty(key) : System.getProperty(key);
        return value != null ? value : def;
    }
}
