package com.ge.dspmicro.device.api.config;

/**
 * Told when a configuration file is added, replaced or deleted.
 */
public interface IConfigFileChangedListener {

    /**
     * @param folder the file's folder
     * @param file the file's name
     * @param changeType how it changed
     */
    void configFileChanged(String folder, String file, ConfigFileChangeType changeType);
}
