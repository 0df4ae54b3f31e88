/*
 * Exchanges an OAuth2 authorization code for an access token. sendTokenRequest posts a form with
 * grant_type, code, redirect_uri and client_id to the token URL, authenticates with a Basic header
 * made from clientId:clientSecret, and reads access_token from the JSON reply. Every handled
 * failure surfaces as PredixCloudIdentityException, which AuthCodeServer turns into an error
 * redirect. The IHttpClient is fixed at construction.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class implements a simple HTTP client that attempts to gain an access
 * token to PredixCloud by posting an OAuth2 authcode to a HTTP POST endpoint.
 * If successful, it returns the access token from the response.
 */
public class OAuth2AuthCodeTokenClient {
	private IHttpClient httpClient;
    private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();
    private static final int AUTHORIZATION_HEADER_LENGTH = 230;
	
	/**
	 * Constructor
	 * @param httpClient HTTP client
	 */
	public OAuth2AuthCodeTokenClient(IHttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	/**
	 * Send a request to the access token endpoint of PredixCloud and parse the
	 * returned response. Throws an exception if the above steps were not completed successfully.
	 * @param authcode The authcode to send out as a parameter in the request
	 * @param redirectUri The redirect uri used when requesting the authcode
	 * @param clientId Client credentials 
	 * @param clientSecret Client Secret
	 * @param oauthTokenUrl UAA token url
	 * @return The access token
	 * @throws PredixCloudIdentityException
	 */
	public String sendTokenRequest(String authcode, String redirectUri, 
	                                String clientId, String clientSecret, URI oauthTokenUrl) 
	        throws PredixCloudIdentityException {
		// Build URL params
		List <NameValuePair> params = new ArrayList <NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", authcode));
        // Carries the same redirect URI that was sent in the authorize request.
        params.add(new BasicNameValuePair("redirect_uri", redirectUri));
        params.add(new BasicNameValuePair("client_id", clientId));
        
        UrlEncodedFormEntity entity;
        try {
            entity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e1) {
         // This should never happen.
            throw new PredixCloudIdentityException(
                                    _resources.getString("OAuth2AuthCodeTokenClient.could_not_build"));
        }
        
        // Build Client credential header, of the form
        // 
        // Authorization: Basic base64Encode(clientId:clientSecret)
        // 
        String authString = new String(Base64.encode((clientId + ":" 
                + clientSecret).getBytes(), AUTHORIZATION_HEADER_LENGTH)).trim();
        Header authHeader = new BasicHeader("Authorization", 
                                "Basic " + authString);
        
        // Make the request
        HttpResponseWrapper response; 
        try {
            // Only InterruptedException is converted here; other exceptions from post propagate.
            response = httpClient.post(oauthTokenUrl, entity, new Header[] {authHeader});
		} catch (InterruptedException ie) {
		    throw new PredixCloudIdentityException(_resources.getString("OAuth2AuthCodeTokenClient.could_not_request"));
	    }
        
        // Did we get an error response?
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new PredixCloudIdentityException("Could not get token for this client");
        }
        // Parse the response body
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        Map<String,String> tokenResponse;
        try {
            // Values are read as strings; only access_token is used.
            tokenResponse = (Map<String, String>) mapper.readValue(response.getContentAsBytes(), Map.class);
        } catch (IOException e) {
            // Could not parse the response.
            throw new PredixCloudIdentityException(_resources.getString("OAuth2AuthCodeTokenClient.could_not_parse"));
        }
        
        // Return the token
        return tokenResponse.get("access_token");
	}
}
