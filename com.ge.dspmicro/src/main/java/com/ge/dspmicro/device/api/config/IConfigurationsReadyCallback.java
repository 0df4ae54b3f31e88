package com.ge.dspmicro.device.api.config;

/**
 * A callback method for consumers to determine when a group of configuration ids is finally merged into an archive file using the appropriate 
 * api call. This method should return a non-null restResourcePath if a configuration files are to be pushed up to a targetEnv cloud instance.
 * 
 */

public interface IConfigurationsReadyCallback {
    /**
     * A callback method for consumers to determine when a group of configuration ids is finally merged into an archive file using the appropriate 
     * api call. 
     * 
     * @param configIDs The list of configuration ids this client is interested in. This client is interested only in the XML and properties in these sub directory folders.
     * @throws ConfigurationReadyCallbackException
     */
    void configurationsReady(String[] configIDs) throws ConfigurationReadyCallbackException;
	
    /**
     * Returns a target cloud vendor-specific REST endpoint, in the following format:
     * 
     * <p>
     * ex: 
     * <pre>
     * <cust>-<subcust>-<env>-<region>.<domain>/org/<cust>/dome specific config resource paths
     * </pre>
     * @return The cloud REST endpoint for pushing config files. 
     * Null or empty endpoint implies no file push to predix cloud.
     */
    String pushConfigRedirect();

}
