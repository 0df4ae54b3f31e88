package com.ge.dspmicro.device.commandframework.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandFrameworkResources {
    /**
     * The name of the resource bundle used to externalize the strings in this
     * component
     */
    private static final String BUNDLE = "CommandFrameworkResources";

    private static Logger _logger = LoggerFactory.getLogger(CommandFrameworkResources.class);

    private static CommandFrameworkResources _resource;

    /**
     * The resources managed by this object
     */
    private ResourceBundle resources;

    protected CommandFrameworkResources() {
        try {
            this.resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException e) {
            _logger.error("Missing Resource Bundle " + BUNDLE, e);
        }
    }

    public static CommandFrameworkResources getInstance() {
        if (_resource == null)
            _resource = new CommandFrameworkResources();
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
