package com.ge.dspmicro.device.api.clientidentity;

import java.net.URI;
import java.net.URL;
import java.util.Map;

/**
 * 
 * Predix Client Identity API
 * 
 * Can be used to enroll a client certificate based on the clientId/secret or perform client (or Device) credentials grant
 * type authentication with the UAA service and retrieve an OAuth token to access the URLs to monitor and diagnose the
 * running container and gateway.
 * 
 */
public interface IClientIdentity {

    /**
     * Enrolls the client (or device).
     * 
     * @param name
     *            the name to enroll with.
     * @param optionalMap
     *            optional enrollment parameters.
     * @param edgeManagerUrl
     *            the Edge Manager URI.
     * @param apiUrl
     *            the API URL.
     * @throws PredixCloudIdentityException
     *             if the enrollment failed.
     */
    public void enroll(String name, Map<String, String> optionalMap, URI edgeManagerUrl, URL apiUrl)
            throws PredixCloudIdentityException;

    /**
     * This API initiates the certificate based device enrollment process. This occurs asynchronously and an event is
     * broadcasted to the framework when an enrollment result is received.
     */
    void enrollCertificateBased() throws PredixCloudIdentityException;

    /**
     * This API initiates the certificate based device enrollment process. This occurs asynchronously and an event is
     * broadcasted to the framework when an enrollment result is received.
     */
    public void enrollCertificateBased(String name, String edgeManagerURI, char[] sharedKey, URL UaaUrl)
            throws PredixCloudIdentityException;

    /**
     * Indicates the available authentication modes.
     * 
     * @return the available authentication modes.
     */
    public AuthMode getAuthMode();

    /**
     * This API will construct a JWT bearer token required for device registration with Edge Management API
     * Server
     * 
     * @return constructed JWT assertion
     */
    public String constructJWTBearerToken();

    /**
     * Returns the pre-configured or auto-enrolled URL used for UAA Enrollment.
     * 
     * @return the pre-configured or auto-enrolled URL used for UAA Enrollment.
     */
    public URL getEnrollUrl();

    /**
     * Indicates whether or not the client (or device) is currently enrolled.
     * 
     * @return a boolean value indicating if the client (or device) is currently enrolled.
     */
    boolean isEnrolled();

    /**
     * <p>
     * Returns the pre-configured or auto-enrolled URL used for OAuth2 Authorization.
     * </p>
     * <p>
     * Client id and client secret will be used for JWT bearer token retrieval. JWT bearer token is required for device
     * command on-boarding and adding predix services
     * </p>
     * 
     * @return the pre-configured or auto-enrolled URL used for OAuth2 Authorization.
     */
    URL getAuthorizeUrl();

    /**
     * <p>
     * Returns the pre-configured or auto-enrolled URL used for OAuth2 bearer token retrieval.
     * </p>
     * <p>
     * Client identifier and assertion signing certificates will be used for JWT bearer token retrieval. JWT bearer token
     * is required for device on-boarding, secure gateway connections, and in general, to access protected remote API
     * endpoint services.
     * </p>
     * 
     * @return the pre-configured or auto-enrolled URL for OAuth2 JWT bearer tokens.
     */
    URL getOAuthTokenURL();

    /**
     * Returns the identifier associated with this specific device. This value is used DEVICE_ID property by enrollment
     * layer.
     * 
     * @return the identifier associated with this specific device.
     */
    public String getDeviceId();

    /**
     * Returns the MAC address associated with this specific device. This value is required on a few REST API JSON calls.
     * 
     * @return the MAC address associated with this specific device.
     */
    String getMacAddress();

    /**
     * Returns the client (or device) identifier in UAA. This value is the same as DEVICE_ID when CLIENT_ID is not
     * specified for enrollment layer.
     * 
     * @return the client (or device) identifier in UAA.
     */
    String getClientId();

    /**
     * Returns the client (or device) secret to be used with the client identifier to retrieve an OAuth2 token. For
     * client certificate enroll, this is the enrolled certificate CN.
     * 
     * @return the client (or device) secret to be used with the client identifier to retrieve an OAuth2 token, null if
     *         unavailable or not applicable.
     */
    char[] getClientSecret();

    /**
     * <p>
     * Returns the pre-configured or auto-enrolled URL used for dispatching cloud requests.
     * </p>
     * <p>
     * Client id and client secret will be used for JWT bearer token retrieval. JWT bearer token given to proprietary
     * apps/agents to be used on authorization header field in requests.
     * </p>
     * 
     * @return the pre-configured or auto-enrolled URL for dispatching cloud requests.
     */
    URL getCloudUploadURL();

    /**
     * <p>
     * Returns the pre-configured or auto-enrolled URL used for dispatching the yeti signature requests.
     * </p>
     * 
     * @return the pre-configured or auto-enrolled URL for dispatching yeti signature requests.
     */
    URL getYetiSignatureURL();

    /**
     * <p>
     * Indicates if the client identity configurations for auto-enrollment are defined. The API calls getEdgeManagerURI()
     * & getSerialID() will work only if this API returns true (Indicating the properties are configured for
     * auto-enrollment).
     * </p>
     * 
     * @return boolean indicating if the client identity configurations for auto-enrollment are defined.
     */
    boolean autoEnrollParamsDefined();

    /**
     * Returns the asset identifier associated with this specific device.
     * 
     * @return the asset identifier associated with this specific device.
     */
    String getAsdid();

}
