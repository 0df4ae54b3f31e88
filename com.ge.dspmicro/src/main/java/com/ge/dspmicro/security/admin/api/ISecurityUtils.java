package com.ge.dspmicro.security.admin.api;

import java.util.Dictionary;

/**
 * Security helpers over the configurations of ConfigurationAdmin.
 */
public interface ISecurityUtils {

    /**
     * Binds a configuration to a bundle location, so that only that bundle gets it.
     *
     * @param pid the configuration's pid
     * @param bundleLocation the bundle's location
     */
    void bindConfigurationToBundle(String pid, String bundleLocation);

    /**
     * @param properties a configuration's properties, may be null
     * @return a copy that can be changed and handed to Configuration.update
     */
    Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);

    /**
     * Replaces the plain value of a configuration property with its encrypted form, which is no longer readable
     * under the key.
     *
     * @param pid the configuration's pid
     * @param key the property
     */
    void encryptConfigProperty(String pid, String key);

    /**
     * @param pid the configuration's pid
     * @param key the property stored with {@link #encryptConfigProperty}
     * @return the decrypted value, empty when there is none
     */
    char[] getDecryptedConfigProperty(String pid, String key);
}
