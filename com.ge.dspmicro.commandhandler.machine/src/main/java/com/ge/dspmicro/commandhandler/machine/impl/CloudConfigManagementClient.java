package com.ge.dspmicro.commandhandler.machine.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class controls the machine Configuration data Upload to cloud for a given device 
 *
 */
public class CloudConfigManagementClient {

	static Logger _logger = LoggerFactory.getLogger(CloudConfigManagementClient.class);
	
    private  static final ObjectMapper _mapper = new ObjectMapper();

    private static final String DEVICE_ID_KEY = "deviceid";
    private final static String UPLOAD_FILE_KEY = "file";

    private final static String ERROR_RESPONSE_MESSAGE_KEY = "message";
    
    private static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();
    
    private IHttpClient httpClient;
    private URL restServerUrl;
    private boolean bPredixCloudURL;
    
    public CloudConfigManagementClient(IHttpClient httpClient, URL restServerUrl,boolean bPredixCloudURL) {
        this.httpClient = httpClient;
        this.restServerUrl = restServerUrl;
        this.bPredixCloudURL = bPredixCloudURL;
    }

    public URL getRestServerUrl() {
        return this.restServerUrl;
    }

    public void setRestServerUrl(URL restServerUrl) {
        this.restServerUrl = restServerUrl;
    }

    public IHttpClient getHttpClient() {
        return httpClient;
    }
    
    /**
     * This method will call Cloud Configuration management API to upload the uploadConfigs zip file for a given device
     * @param deviceId of the Gateway
     * @param zipConfigs is the path for zip file which includes the configuration zip file
     * @param fileName  name under which the zip file is uploaded
     * @throws InterruptedException
     * @throws URISyntaxException
     * @throws IOException
     */
    public void pushZipConfig(String deviceId,Path zipConfigs, String fileName)
                throws InterruptedException, URISyntaxException, IOException {
        HttpEntity entity = null;
        if (bPredixCloudURL == true){
        	entity = this.buildUploadPostRequest(zipConfigs, fileName);
        } else {
        	entity = this.buildUploadPostRequest(deviceId, zipConfigs, fileName);
        }

        HttpResponseWrapper response = this.httpClient.post(this.restServerUrl.toURI(), entity);

        if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_ACCEPTED && response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {

            String failureReason = response.getReasonPhrase();

            try {
                TypeReference <HashMap<String, String>> typeRef
                        = new TypeReference <HashMap <String, String>> () {};
                HashMap <String, String> errorMap = _mapper.readValue(response.getContent(), typeRef);
                if (errorMap.containsKey(ERROR_RESPONSE_MESSAGE_KEY))
                    failureReason = errorMap.get(ERROR_RESPONSE_MESSAGE_KEY);
            } catch (Exception e) {
                // Just fall back to response reason
            }
            String errMsg = _resources.getString("MachineCommandHandler.config.push.http.error", response.getStatusCode(), failureReason);
            _logger.error(errMsg);
            throw new RuntimeException(errMsg);
                       
        }

    }

    //Build Cloud Configuration rest api request to Upload the config to cloud  
  
    private HttpEntity buildUploadPostRequest(Path zipConfigs, String fileName) {
    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    	builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    	builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(), ContentType.create("application/zip"), fileName);
    	return builder.build();
    }

    //Build Cloud Configuration rest api request to Upload the config for given Device to cloud  
    private HttpEntity buildUploadPostRequest(String deviceId, Path zipConfigs, String fileName) {
    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    	builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    	builder.addBinaryBody(UPLOAD_FILE_KEY, zipConfigs.toFile(), ContentType.create("application/zip"), fileName);
    	builder.addTextBody(DEVICE_ID_KEY, deviceId, ContentType.TEXT_PLAIN);
    	return builder.build();
    }

 	
}
