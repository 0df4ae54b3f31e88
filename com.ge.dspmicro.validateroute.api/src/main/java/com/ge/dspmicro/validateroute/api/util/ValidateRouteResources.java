/*
 * Looks up localized message text in the ValidateRouteMessages resource bundle through one shared
 * instance created on first use. getString falls back to the key itself, with a log entry, when
 * the bundle or the key is missing, and the varargs form fills placeholders using MessageFormat.
 */
package com.ge.dspmicro.validateroute.api.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Class to support the localization of the validate route framework.
 *
 */
public class ValidateRouteResources {
	private static final String BUNDLE = "ValidateRouteMessages";

	private ResourceBundle resources;
	private static Logger _logger = LoggerFactory
			.getLogger(ValidateRouteResources.class);

	private static ValidateRouteResources _resource;

	protected ValidateRouteResources() {
		try {
			// Resolved for the default locale; if the bundle is not found, resources stays null
			// and every later getString returns the key.
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			_logger.error("Missing Resource Bundle "+BUNDLE, e);
		}

	}

	public static ValidateRouteResources getInstance() {
		if (_resource == null)
			_resource = new ValidateRouteResources();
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
		} catch (MissingResourceException e) {
			_logger.warn("Missing resource key=" + key);
		}
		return key;

	}

	public String getString(String key, Object... args) {
		// The looked-up text, or the key when lookup fails, becomes the pattern, so Hop {0} failed
		// with argument A gives Hop A failed.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);

	}
}
