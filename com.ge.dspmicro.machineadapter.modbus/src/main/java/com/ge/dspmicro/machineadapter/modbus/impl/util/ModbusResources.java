/*
 * Holds one shared, lazily created instance that loads the ModbusMessages resource bundle once and
 * serves message text by key, optionally filled in with arguments through MessageFormat. A missing
 * bundle does not stop construction: every lookup then falls back to returning the key itself, so
 * callers always get a non-empty usable string.
 */
package com.ge.dspmicro.machineadapter.modbus.impl.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides String messages from the ModbusMessages resource bundle
 *
 */
public final class ModbusResources {
	private static final String BUNDLE = "ModbusMessages";
	private static Logger _logger = LoggerFactory.getLogger(ModbusResources.class);

	private ResourceBundle resources;
	private static ModbusResources _resource;

	/**
	 * A missing bundle is only logged here, leaving resources null; getString checks for that on
	 * every call instead of failing at startup.
	 */
	protected ModbusResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			_logger.error("Missing Resource Bundle " + BUNDLE, e);
		}
	}

	public static ModbusResources getInstance() {
		if (_resource == null) {
			_resource = new ModbusResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	/**
	 * Get String from the ModbusMessages resource bundle; returns the key
	 * itself when the bundle or the key is missing
	 */
	public String getString(String key) {
		if (null == resources) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException e) {
			// This warns on every lookup of an absent key, not once per key.
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	/**
	 * Get String from the ModbusMessages resource bundle formatted with the
	 * given parameters
	 */
	public String getString(String key, Object... args) {
		// The found text, or the bare key on fallback, becomes the MessageFormat pattern, so "{0}"
		// placeholders are filled from args in order; for example "Unit {0} failed" with args 3
		// yields "Unit 3 failed". Single quotes in the text follow MessageFormat quoting rules.
		return new MessageFormat(getString(key)).format(args);

	}

}
