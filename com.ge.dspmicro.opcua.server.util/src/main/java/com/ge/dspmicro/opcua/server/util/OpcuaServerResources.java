package com.ge.dspmicro.opcua.server.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class wrapping ResourceBundle for localized messages
 * 
 */
public class OpcuaServerResources {

	/* ResourceBundle name */
	private static final String BUNDLE = "OpcuaServerResources";

	/* Logger */
	private static Logger _logger = LoggerFactory.getLogger(OpcuaServerResources.class);

	/* ResourceBundle instance */
	private ResourceBundle resources;

	/* Instance of OpcuaServerResources */
	private static OpcuaServerResources _resource;

	/**
	 * protected constructor loads ResourceBundle
	 * 
	 */
	protected OpcuaServerResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			_logger.error("Missing Resource Bundle " + BUNDLE, e);
		}
	}

	/**
	 * Returns a singleton instance
	 * 
	 * @return OpcuaServerResources
	 */
	public static OpcuaServerResources getInstance() {
		if (_resource == null) {
			_resource = new OpcuaServerResources();
		}
		return _resource;
	}

	/**
	 * Returns the underlying ResourceBundle
	 * 
	 * @return ResourceBundle
	 */
	public ResourceBundle getResourceBundle() {
		return resources;
	}

	/**
	 * Returns the given string for the key
	 * 
	 * @param key
	 *            resource key
	 * 
	 * @return String
	 */
	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException e) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	/**
	 * Formats a string given the key and arguments
	 * 
	 * @param key
	 *            resource key
	 * @param args
	 *            one or more arguments
	 * 
	 * @return string
	 */
	public String getString(
		String key,
		Object ... args) {
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
