/*
 * Runs the REST side of device enrollment. updateClientCredentials stores the activation code, the
 * device id or chosen network interface, and the endpoints, then returns an authorize URL. The
 * operator's browser later comes back to handleAuthcode with a code, which
 * OAuth2AuthCodeTokenClient exchanges for an access token that is passed to the identity service
 * to enroll. The fields set by updateClientCredentials, plus redirectUrl set from the console
 * page, are shared state read by handleAuthcode, so credentials must be posted before the code
 * arrives. The inProgress flag, guarded by inProgressLock, lets only one enrollment run at a time,
 * and enrollmentStatus reports it.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.http.client.utils.URIBuilder;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles incoming authcode redirects from PredixCloud, and uses
 * them to enroll the edge device with PredixCloud. It implements a REST
 * service to handle authcode redirects.
 */
@Path("/")
@Component(immediate = true)
public class AuthCodeServer implements IAuthCodeServer {
    /**
     * A device id must start with a letter or digit and then have 2 to 62 letters, digits,
     * underscores or hyphens, so 3 to 63 characters in total: "ab" fails as too short and
     * "edge-01" passes.
     */
    private static final String DEVICE_ID_REGEX = "^[A-Za-z0-9][A-Za-z0-9_-]{2,62}$";
    private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(AuthCodeServer.class);

    /**
     * Sent both as redirect_uri in the authorize URL and in the token request, so both requests
     * carry the same value.
     */
    private String redirectUrl;
    private IHttpClient httpClient;
    private IClientIdentity identityService;

    /**
     * True from the moment handleAuthcode claims the enrollment until its finally block; it is
     * read and written only inside blocks synchronized on inProgressLock.
     */
    private Boolean inProgress = false;
    private static final String DEVICE_ID_PARAM = "deviceId";
    /**
     * clientId is built as prefix + id + suffix, for example "PM_CLIENT-edge-01-ENROLL".
     */
    private static final String PM_ENROLL_CLIENT_ID_SUFFIX = "-ENROLL";
    private static final String PM_ENROLL_CLIENT_ID_PREFIX = "PM_CLIENT-";
    
    class SyncLock {}
    /**
     * Dedicated monitor for inProgress; the instance is private, so no outside code can
     * synchronize on it.
     */
    private final SyncLock inProgressLock = new SyncLock();
    
    /**
     * Empty until updateClientCredentials or the setters assign them; handleAuthcode uses whatever
     * values are current when the code arrives.
     */
    private String clientId = "";
    private String clientSecret = "";
    private SessionAuthenticator authenticator;
    private OAuth2AuthCodeTokenClient oauthClient;
    
    /**
     * Holds the lowercased, trimmed free-form id, or null when none was given.
     */
    private String deviceId;
    private String selectedMacAddress;
    
    // Available network interfaces for this device.
    // keys are UX-friendly names of the interface, while
    // the values are the interfaces themselves.
    private Map<String, NetworkInterface> networkInterfaces;
    /**
     * Base UAA URI; "/oauth/authorize" and "/oauth/token" are appended to it as strings.
     */
    private URI uaaEndpoint;
    private URL enrollmentEndpoint;
    
    /**
     * Activate the plugin.
     * @param ctx
     */
    @Activate
    public void activate(ComponentContext ctx) {
        authenticator = new SessionAuthenticator();
        // The token client keeps the httpClient bound at activation, so a later setHttpClient call
        // does not reach it.
        oauthClient = new OAuth2AuthCodeTokenClient(httpClient);
        // The interface map is built once here, so interfaces that appear later are not offered.
        createMacAddresses();
    }
    
    /**
     * Create a list of available network interfaces and their 
     * MAC addresses, based on the interfaces available on the
     * device.
     */
    private void createMacAddresses() {
        // Each entry is stored under a display string made of the interface name, its MAC and one
        // chosen address.
        networkInterfaces = new HashMap<String, NetworkInterface>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkIfc = interfaces.nextElement();
                
                // What does this interface look like?
                Enumeration<InetAddress> addresses = networkIfc.getInetAddresses();
                InetAddress ipAddress = null;
                
                // Prefer an IPv4 address, otherwise take the last one listed.
                for (InetAddress addr : Collections.list(addresses)) {
                    if (addr instanceof Inet4Address) {
                        ipAddress = addr;
                        break;
                    }
                    // Each non-IPv4 address overwrites the previous one, so with only IPv6
                    // addresses the last one listed is kept; with no addresses ipAddress stays
                    // null and no "/address" part is added.
                    ipAddress = addr;
                }
                
                StringBuilder builder = new StringBuilder();
                
                // e.g. "eth0 00-11-22-33-44-55/192.168.0.1"
                builder.append(networkIfc.getDisplayName());
                builder.append(' ');
                byte[] macBytes = networkIfc.getHardwareAddress();
                // Interfaces whose getHardwareAddress returns null never enter the map, so they
                // can't be selected.
                if (macBytes != null) {
                    builder.append(getHumanReadableMAC(macBytes));
                    if (ipAddress != null) {
                        builder.append('/');
                        builder.append(ipAddress.getHostAddress());
                    }
                    
                    // Stash the network interface, with this readable name.
                    networkInterfaces.put(builder.toString(), networkIfc);
                }
            }
        } catch (SocketException e) {
            // This situation means we can't gather any mac addresses.
            // The interface will continue to work and let you select your
            // device.
            _logger.error(_resources.getString("AuthCodeServer.error_listing_interfaces"), e);
        }
    }
    
    /** 
     * Returns the status of enrollment to show with the page.
     * @param request
     * @param response
     * @return The status of the enrollment.
     */
    @GET
    @Path("/authcode/status")
    @Produces(MediaType.APPLICATION_JSON)
    public EnrollmentStatus enrollmentStatus(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // Authenticate the request.
        if (authenticator.authenticate(request, response)) {
            // Is this device enrolled?
            if (identityService.isEnrolled()) {
                // Being enrolled takes precedence over the in-progress flag.
                return new EnrollmentStatus(EnrollmentStatus.Status.ENROLLED, 
                        _resources.getString("AuthCodeServer.enrolled_status", identityService.getDeviceId()));
            } 
            
            // Is enrollment in progress?
            synchronized (inProgressLock) {
                // Read under the lock so the answer matches the flag as handleAuthcode sets it.
                if (inProgress) {
                    return new EnrollmentStatus(EnrollmentStatus.Status.IN_PROGRESS, 
                                    _resources.getString("AuthCodeServer.inprogress_status"));
                } else {
                    return new EnrollmentStatus(EnrollmentStatus.Status.NOT_STARTED, 
                            _resources.getString("AuthCodeServer.unenrolled_status"));
                }
            }
        }
        // When authentication fails this returns null instead of throwing, unlike handleAuthcode
        // and handleAddresses.
        return null;
    }
    
    /**
     * Handles authcode redirects from PredixCloud. This GET endpoint is set as the redirect uri when
     * starting the enrollment process. Uses the provided authcode to request an access token, which
     * is used to enroll the device. When it is called, we first verify that the requester is
     * authorized, then submit the authcode to the auth server to retrieve
     * an access token, then use that token to enroll with the enrollment endpoint.
     * @param request Request
     * @param response Response + Auth
     * @param authcode Authcode received from authorization server
     * @return The string body of the endpoint's HTTP response
     */
    @Override
    @GET
    @Path(value = "/authcode")
    @Produces(MediaType.TEXT_PLAIN)
    public String handleAuthcode(@Context HttpServletRequest request, 
                                 @Context HttpServletResponse response,
                                 @QueryParam("code") String authcode) {
        String enrollConsoleUrl = request.getScheme()
                                    + "://" + request.getServerName() 
                                    + ":" + request.getServerPort()
                                    + "/system/console/enroll";
        
        // Confirm caller authentication.
        if (!authenticator.authenticate(request, response)) {
            throw new WebApplicationException(org.apache.http.HttpStatus.SC_UNAUTHORIZED);
        }
        
        // Don't mount concurrent enrollment attempts.
        synchronized (inProgressLock) {
            // Test and set happen under one lock: a second caller sees true and is redirected with
            // an in-progress message without touching the token endpoint.
            if (inProgress) {

                try {
                    response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, false, 
                            _resources.getString("AuthCodeServer.enrollment_in_progress")));
                } catch (IOException e) {
                    _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
                    return _resources.getString("AuthCodeServer.unable_to_redirect");
                }
                return _resources.getString("AuthCodeServer.enrollment_in_progress");
            } 
           // Set before the lock is released; the finally block below clears it on every path,
           // including exceptions.
           inProgress = true;
        }
            
        // Depends on updateClientCredentials having set uaaEndpoint, clientId and clientSecret;
        // the token URI is the UAA base with "/oauth/token" appended.
        try {
            // Request an access token from the access server.
            String accessToken = oauthClient.sendTokenRequest(authcode, redirectUrl, clientId, 
                    clientSecret, new URI(uaaEndpoint.toString() + "/oauth/token"));
            
            Map<String, String> enrollParams = new HashMap<String, String>();
            // As for the client id, the free-form id wins; without one, a chosen interface that is
            // still a key of the map sends its MAC, such as "00-11-22-33-44-55", as deviceId.
            if ((deviceId == null || deviceId.isEmpty())
                    && selectedMacAddress != null && networkInterfaces.containsKey(selectedMacAddress)) {
                // Pass in the selected mac address
              enrollParams.put(DEVICE_ID_PARAM, getMacAddress(networkInterfaces.get(selectedMacAddress)));
            } else {
                // Pass in the free form deviceId.
                enrollParams.put(DEVICE_ID_PARAM, deviceId);
            }
            
            // Enroll using the access token and the device id
            identityService.enroll(accessToken, enrollParams, uaaEndpoint, enrollmentEndpoint);
        } catch (URISyntaxException |
                PredixCloudIdentityException exc) {
            // Token and enrollment failures both redirect with success=false and the exception
            // text as the message.
            try {
                response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, false, exc.getMessage()));
            } catch (IOException e) {
                _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
                return _resources.getString("AuthCodeServer.unable_to_redirect");
            }
            return _resources.getString("AuthCodeServer.error");
        } finally {
            // Runs before the success redirect below, so the flag is already cleared when the
            // console page reloads and asks for status.
            synchronized (inProgressLock) {
                inProgress = false;
            }
        }
        // Reached only when enroll returned normally.
        try {
            response.sendRedirect(constructRedirectUrl(enrollConsoleUrl, true, 
                    _resources.getString("AuthCodeServer.enrollment_complete")));
        } catch (IOException e) {
            _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"));
            return _resources.getString("AuthCodeServer.unable_to_redirect");
        }
        // Body text returned together with the redirect.
        return _resources.getString("AuthCodeServer.config_changed");
    }
    
    /**
     * Given the current request/response, list the readable names
     * of the network interfaces for the current device.
     * @param request
     * @param response
     * @return A set of readable network interface names.
     */
    @Override
    @GET
    @Path("/addresses")
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> handleAddresses(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        if (!authenticator.authenticate(request, response)) {
            throw new WebApplicationException(org.apache.http.HttpStatus.SC_UNAUTHORIZED);
        } else {
            // Returns the live key-set view of the map built in activate.
            return networkInterfaces.keySet();
        }
    }
    
    /**
     * Retrieve the MAC address as a string from an interface.
     * @param networkIfc Network interface to pull MAC from
     * @return A string mac address
     */
    static String getMacAddress(NetworkInterface networkIfc) {
        // Returns null when the hardware address can't be read; updateClientCredentials treats
        // null as having no id.
        if (networkIfc == null) {
            return null;
        }
        try {
            byte[] macAddrBytes = networkIfc.getHardwareAddress();
            return getHumanReadableMAC(macAddrBytes);
        } catch (SocketException e) {
            _logger.error(_resources.getString("AuthCodeServer.error_getting_mac"), e);
        }
        return null;
    }    
    
    /**
     * Get the "human-readable" form of the MAC address (e.g.,
     * "00-11-22-33-44-55" ) as a string.
     * @param byteMac Mac address in byte form
     * @return String of the mac address
     */
    static String getHumanReadableMAC(byte[] byteMac) {
        // Writes each byte as two lowercase hex digits joined by hyphens, so {0x00, 0x1A, (byte)
        // 0xAB} gives "00-1a-ab"; %x on a negative byte formats it as unsigned, and an empty array
        // gives "".
        StringBuilder builder = new StringBuilder();
        for (byte b : byteMac) {
            if (builder.length() > 0) {
                builder.append('-');
            }
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Updates the client credentials that a console operator passes in via the enroll plugin.
     * @param creds The endpoints, activation code, device id and network interface to enroll with
     * @param request The request to the rest service
     * @param response The response that is sent back from the service
     * @return An authorization url with query parameters that can get the console operator
     * a valid authcode to enroll the device with
     */
    @POST
    @Path(value = "/enroll/updateClientCredentials")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String updateClientCredentials(ClientCredentials creds, 
            @Context HttpServletRequest request, @Context HttpServletResponse response) {
        // The outer catch handles IOException from any sendError call below.
        try {
            // Confirm caller authentication.
            if (!authenticator.authenticate(request, response)) {
                response.sendError(org.apache.http.HttpStatus.SC_BAD_REQUEST, 
                        _resources.getString("AuthCodeServer.unauthorized"));
                return _resources.getString("AuthCodeServer.unauthorized");
            }
            
            // Set client secret
            clientSecret = creds.getActivationCode().trim();
            
            // Need to try and remove whitespace supplied by user unless the string is null
            String deviceIdPrecheck = null;
            if (creds.getDeviceId() != null ) {
                deviceIdPrecheck = creds.getDeviceId();
            }
            
            // A null or empty id skips the format check and falls back to the interface; the
            // pattern is tested before trimming, so an id with leading or trailing spaces is
            // rejected.
            if (deviceIdPrecheck != null && 
                    !deviceIdPrecheck.isEmpty() &&
                    (!(Pattern.matches(DEVICE_ID_REGEX, deviceIdPrecheck)))) {
                
                response.sendError(org.apache.http.HttpStatus.SC_BAD_REQUEST, 
                        _resources.getString("AuthCodeServer.invalid_device_id_format"));
                return _resources.getString("AuthCodeServer.invalid_device_id_format");
            }
            
            // Normalize and assign the free-form deviceId.
            deviceId = deviceIdPrecheck != null ? deviceIdPrecheck.toLowerCase().trim() : null;
            
            // The selected network interface (if any).
            selectedMacAddress = creds.getNetworkInterface();

            // Set the client id or return a client error
            // Use the freeform deviceId, if we have one; otherwise, fall back to
            // the mac address.
            String enrollClientId = deviceId;
            if (enrollClientId == null || enrollClientId.isEmpty()) {
                // Falls back to the MAC of the selected interface.
                enrollClientId = getMacAddress(networkInterfaces.get(selectedMacAddress));
            }
            
            // With neither a device id nor a readable MAC, the request is answered with 400.
            if (enrollClientId == null || enrollClientId.isEmpty()) {
                response.sendError(org.apache.http.HttpStatus.SC_BAD_REQUEST, 
                        _resources.getString("AuthCodeServer.invalid_credential_update"));
                return _resources.getString("AuthCodeServer.invalid_credential_update");
            }
            
            // For example, id "edge-01" gives "PM_CLIENT-edge-01-ENROLL", which is both the
            // client_id in the authorize URL and the user part of the Basic credentials.
            clientId = PM_ENROLL_CLIENT_ID_PREFIX + enrollClientId + PM_ENROLL_CLIENT_ID_SUFFIX;
             
            try {
                // Update the enrollment endpoint
                enrollmentEndpoint = new URL(creds.getEnrollmentEndpoint().trim());
            } catch (MalformedURLException e) {
                response.sendError(org.apache.http.HttpStatus.SC_BAD_REQUEST, 
                        _resources.getString("AuthCodeServer.invalid_enrollment_url"));
                return _resources.getString("AuthCodeServer.invalid_enrollment_url");
            }
            
            try {
                // Update the UAA endpoint
                uaaEndpoint = new URI(creds.getUaaEndpoint().trim());
            } catch (URISyntaxException e) {
                response.sendError(org.apache.http.HttpStatus.SC_BAD_REQUEST, 
                        _resources.getString("AuthCodeServer.invalid_uaa_url"));
                return _resources.getString("AuthCodeServer.invalid_uaa_url");
            }
            
            
            try {
                // Build and return the authorize url
                URIBuilder builder = new URIBuilder(uaaEndpoint.toString() + "/oauth/authorize")
                    .addParameter("client_id", clientId)
                    .addParameter("response_type", "code")
                    .addParameter("redirect_uri", redirectUrl);
                return builder.build().toString();
            } catch (URISyntaxException e) {
                // The authorize url could not be built; return a client error.
                response.setStatus(org.apache.http.HttpStatus.SC_BAD_REQUEST);                
                return _resources.getString("AuthCodeServer.invalid_uaa_url");
            }
        } catch (IOException e1) {
            // sendError itself failed, so only the returned text reaches the caller.
            _logger.error(_resources.getString("AuthCodeServer.unable_to_redirect"), e1);
            return _resources.getString("AuthCodeServer.unable_to_redirect");
        }
    }
    

    @Override
    public void setRedirectUrl(String url) {
        // EnrollPlugin calls this on every page render.
        this.redirectUrl = url;
    }
    
    @Reference
    public void setHttpClient(IHttpClient client) {
        this.httpClient = client;
    }
    
    public void unsetHttpClient(IHttpClient client) {
        this.httpClient = null;
    }
    
    @Reference
    public void setIdentityService(IClientIdentity service) {
        this.identityService = service;
    }
    
    public void unsetIdentityService(IClientIdentity service) {
        this.identityService = null;
    }
    
    public void setClientId(String id) {
        this.clientId = id;
    }
    
    public void setClientSecret(String secret) {
        this.clientSecret = secret;
    }
    
    /**
     * activate assigns a new SessionAuthenticator, so a value set before activation is replaced.
     */
    public void setSessionAuthenticator(SessionAuthenticator auth) {
        this.authenticator = auth;
    }
    
    /**
     * Produces base?success=true&message=text; EnrollPlugin compares success literally with "true"
     * or "false" to choose the status style.
     */
    private String constructRedirectUrl(String baseUrl, boolean success, String message) {
        return baseUrl 
                + "?" + "success=" + success
                + "&" + "message" + "=" + URLEncoder.encode(String.valueOf(message), StandardCharsets.UTF_8);
    }

}
