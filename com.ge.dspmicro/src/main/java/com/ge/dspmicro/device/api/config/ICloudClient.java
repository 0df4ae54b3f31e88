package com.ge.dspmicro.device.api.config;

import java.net.URL;
import java.util.List;

/**
 * This is the REST client to export the configurations and auxillary files to Predix cloud
 */
public interface ICloudClient {

    public List<String> getFolders();
    
    public void pushConfigFolders() throws ConfigsPushException;
    
    public URL getPredixCloudServiceUrl();
    
    public URL getExtraUploadServiceUrl();
}
