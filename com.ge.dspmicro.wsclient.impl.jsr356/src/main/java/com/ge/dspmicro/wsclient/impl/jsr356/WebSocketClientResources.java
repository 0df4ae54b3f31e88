/*
 * Supplies localized message text from the resource bundle named WebSocketClientResources through
 * one lazily created shared instance. A lookup falls back to the key itself when the bundle or the
 * key is missing, so callers always get text. The variant with arguments applies MessageFormat to
 * the looked-up pattern.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClientResources {
	private static final String BUNDLE="WebSocketClientResources";
	private static Logger _logger = LoggerFactory.getLogger(WebSocketClientResources.class);

    private static WebSocketClientResources _resource;
    private ResourceBundle resources;

    /**
     * A missing bundle is logged, not thrown, and leaves resources null, which getString handles.
     */
    protected WebSocketClientResources() {
        try {
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException e) {
            _logger.error("Missing Resource Bundle " + BUNDLE, e);
        }
    }

    public static WebSocketClientResources getInstance() {
        if (_resource == null) {
            _resource = new WebSocketClientResources();
        }
        return _resource;

    }

    public ResourceBundle getResourceBundle() {
        return resources;
    }

    public String getString(String key) {
        if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            // Returning the key keeps messages readable instead of failing.
            return key;
        }
        try {
            return resources.getString(key);
        }
        catch (MissingResourceException e) {
            _logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    public String getString(String key, Object... args) {
        // The pattern is the bundle text or the bare key, so with a pattern ending in {0} and
        // argument 25, the {0} becomes 25.
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
    }
}
