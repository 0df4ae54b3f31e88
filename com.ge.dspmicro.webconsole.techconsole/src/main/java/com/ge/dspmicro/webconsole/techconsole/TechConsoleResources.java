/*
 * Lazily creates one shared wrapper around the TechConsoleResources bundle for plain lookups and
 * MessageFormat substitution. If the bundle cannot load, lookups return the key itself instead of
 * null or an exception.
 */
package com.ge.dspmicro.webconsole.techconsole;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TechConsoleResources {
	private static final String BUNDLE = "TechConsoleResources";
	private static Logger _logger = LoggerFactory.getLogger(TechConsoleResources.class);
	
	private static TechConsoleResources _resource;
	
	private ResourceBundle resources;
	
	/**
	 * Failure is only logged; resources stays null.
	 */
	protected TechConsoleResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			_logger.error("Missing Resource Bundle " + BUNDLE, e);
		}
		
	}
	public static TechConsoleResources getInstance() {
		if (_resource == null)
			_resource = new TechConsoleResources();
		return _resource;
	}
	public ResourceBundle getResourceBundle() {
		return resources;
	}
	
	public String getString(final String key) {
		if (resources == null)
		{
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
	 * The looked-up text is the pattern, so "{0} to {1}" with "a", "b" gives "a to b". A missing
	 * key becomes its own pattern and its args are dropped.
	 */
	public String getString(final String key, Object... args) {
        final MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(args);
	}
}
