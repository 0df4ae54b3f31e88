/*
 * Lazily created singleton that wraps the EnrollPluginResources ResourceBundle. getString returns
 * the localized text for a key and falls back to the key itself when the bundle or the key is
 * missing. The varargs form then fills {0}-style placeholders using MessageFormat. Classes keep
 * the instance in static fields, so it is created when the first of them loads.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In order to enable the use of this Plugin in configurations where the plugin
 * would be localized and customized via a localization bundle, the resources
 * used in the plugin are extracted into a ResourceBundle. Use this Singleton
 * class to access and use those resources in the plugin.
 */
public class EnrollPluginResources 
{
	private static final String BUNDLE = "EnrollPluginResources";

	private static Logger _logger = LoggerFactory.getLogger(EnrollPluginResources.class);
	private static EnrollPluginResources _resource;

	private ResourceBundle resources;

	protected EnrollPluginResources() 
	{
		try {
			// Uses the default locale; on failure resources stays null and every lookup returns
			// the key.
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			_logger.error("Missing Resource Bundle " + BUNDLE, e);
		}
	}

	public static EnrollPluginResources getInstance() {
		// Created on the first call and reused afterwards.
		if (_resource == null) {
			_resource = new EnrollPluginResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() 
	{
		return resources;
	}

	/**
	 * Look up the string resource in the resource bundle and return it.
	 * If it is not found, return the original unaffected string value.
	 * Generates logger WARN entry if resource key not found.
	 * 
	 * Note: The resource string can contain parameter place holder like "{0}"
	 * this will not be replaced.  Use the method 
	 * {@link #getString(String, Object...) } to achieve that effect.
	 * 
	 * @param key permanent (english) string for look up
	 * @return value from resource or else key value
	 */
	public String getString(String key) 
	{
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			// Returning the key means callers always get non-null text.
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
	 * Look up the string resource in the resource bundle and return it.
	 * If it is not found, return the original unaffected string value.
	 * Generates logger WARN entry if resource key not found.
	 * 
	 * Note: The resource string can contain parameter place holder like "{0}". 
	 * This will replace those with the specified argument values. 
	 * 
	 * @param key permanent (english) string for look up
	 * @return value from resource or else key value
	 */
	public String getString(String key, Object ... args) 
	{
		// A pattern "Enrolled as {0}" with "edge-01" gives "Enrolled as edge-01"; a missing key is
		// used as the pattern itself, and single quotes in a pattern act as MessageFormat quoting.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
