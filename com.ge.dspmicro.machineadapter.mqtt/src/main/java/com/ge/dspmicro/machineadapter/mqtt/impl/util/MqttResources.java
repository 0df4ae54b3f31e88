package com.ge.dspmicro.machineadapter.mqtt.impl.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a {@link ResourceBundle} to fetch MQTT messages
 * 
 *
 */
public final  class MqttResources {
	private static final String BUNDLE = "MqttMessages";
	static private Logger _logger = LoggerFactory.getLogger(MqttResources.class);
	private static MqttResources _resource;
	private ResourceBundle resources;
	
	/**
	 * Prevents the default constructor to be generated.
	 */
	protected MqttResources () {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			_logger.error("Missing Resource Bundle " + BUNDLE, e);
		}
	}
	
    /**
     * Gets singleton instance.
     * 
     * @return The singleton instance.
     */
    public static MqttResources getInstance() {
    	if (_resource == null) {
    		_resource = new MqttResources();
    	}
    	return _resource;
    }

	/**
	 * get the {@link ResourceBundle} wrapped around by the class
	 * @return {@link ResourceBundle}
	 */
	public ResourceBundle getResourceBundle() {
		
		return resources;
	}
	
	/**
	 * Get a string from the resources with the key specified
	 * @param aKey the key of the message to get out
	 * @return a {@link String} containing the value of the desired key
	 */
	public String getString(String aKey) {
		if ( resources == null ) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return aKey;
		}
		try {
			return resources.getString(aKey);
		} catch (MissingResourceException e) {
			_logger.warn("Missing resource key=" + aKey);
			return aKey;
		}
	}
	
	/**
	 * Get a string from a resource bundle and it applies the formatted arguments, if any
	 * @param aKey the key of the message
	 * @param arguments the arguments in Object array
	 * @return the message with applies format
	 */
	public String getString(String aKey, Object... arguments) {
		MessageFormat formatter = new MessageFormat (getString(aKey));
		return formatter.format( arguments );
	}
}
