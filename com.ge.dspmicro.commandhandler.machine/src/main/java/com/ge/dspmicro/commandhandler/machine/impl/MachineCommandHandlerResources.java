/*
 * Looks up message text in the "commandhandler" resource bundle through one shared instance,
 * returns the key itself when the bundle or key is missing, and fills numbered placeholders using
 * MessageFormat.
 */
package com.ge.dspmicro.commandhandler.machine.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MachineCommandHandlerResources {
    private static final String BUNDLE = "commandhandler";
    private static Logger _logger  = LoggerFactory.getLogger(MachineCommandHandlerResources.class);
    private static MachineCommandHandlerResources _resource = null;
            
    private ResourceBundle resources;
    
    protected MachineCommandHandlerResources() {
        try {
            // If the bundle is missing, the error is logged and resources stays null, so every
            // later lookup returns its key.
            resources = ResourceBundle.getBundle(BUNDLE);
        }
        catch (MissingResourceException e) {
            _logger.error("Missing Resource Bundle " + BUNDLE, e);
        }
     }

    public static MachineCommandHandlerResources getInstance() {
        // The instance is created on the first call and reused on later calls.
        if (_resource == null)
            _resource = new MachineCommandHandlerResources();

        return _resource;
    }

    public ResourceBundle getResourceBundle() {
        return resources;
    }

    public String getString(String key) {
        if (resources == null) {
            _logger.error("Missing Resource Bundle "+BUNDLE);
            return key;
        }
        
        try {
            return resources.getString(key);
        }
        catch (MissingResourceException e) {
            _logger.warn("Missing resource key="+key);
            return key;
        }
    }

    public String getString(String key, Object... args) {
        // A pattern such as "Error {0}: {1}" with args 500 and "x" gives "Error 500: x".
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }


}
