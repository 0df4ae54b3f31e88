package com.ge.dspmicro.mqttriver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttRiverResources {
    /**
     * The name of the resource bundle used to externalize the strings in this
     * component
     */
    private static final String BUNDLE = "MqttRiverMessages";

    private static Logger _logger = LoggerFactory.getLogger(MqttRiverResources.class);

    private static MqttRiverResources _resource;

    /**
     * The resources managed by this object
     */
    private ResourceBundle resources;

    protected MqttRiverResources() {
        try {
            this.resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException e) {
            _logger.error("Missing Resource Bundle " + BUNDLE, e);
        }
    }

    public static MqttRiverResources getInstance() {
        if (_resource == null)
            _resource = new MqttRiverResources();
        return _resource;
    }

    /**
     * @return it return actual resource bundle being used
     */
    public ResourceBundle getResourceBundle() {
        return this.resources;
    }

    /**
     * Utility to manage messages.
     *
     * @param key the property identifier used to identify the message text
     * @return the message
     */
    public String getString(String key) {
        if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            return key;
        }

        try {
            return this.resources.getString(key);
        } catch (MissingResourceException e) {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    /**
     * Utility to manage messages.
     *
     * @param key the property identifier used to identify the message text
     *
     * @param args the message arguments
     *
     * @return the format message
     */
    public String getString(final String key, final Object... args) {
        final MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }
}
