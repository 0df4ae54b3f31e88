/*
 * Stand-in for the device's cloud sign-in, the host's IClientIdentity service (a sign-in service of the host, not
 * rebuilt here): it answers the enrolled state, the device id and the URLs from its configuration
 * (pid com.ge.dspmicro.device.clientidentity), and enroll(...) marks the device enrolled under the device id it is
 * handed, without a call to the cloud, writes the enrolled state, the device id and the enrollment URL back into
 * that configuration (FileInstall saves it in the .cfg, so it holds across restarts) and posts ENROLLED_EVENT
 * through EventAdmin.
 */
package com.zalnoren.host.clientidentity.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.clientidentity.PredixIdentityEvents;
import com.ge.dspmicro.device.api.clientidentity.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's cloud sign-in as configuration tells it.
 */
@Component(name = ClientIdentityStandIn.SERVICE_PID, provide = IClientIdentity.class, configurationPolicy = ConfigurationPolicy.optional, immediate = true)
public class ClientIdentityStandIn implements IClientIdentity {

    /** Configuration pid. */
    public static final String SERVICE_PID = "com.ge.dspmicro.device.clientidentity";

    /** The parameter of enroll's optional map that names the device id. */
    public static final String DEVICE_ID_PARAM = "deviceId";

    private static final Logger _logger = LoggerFactory.getLogger(ClientIdentityStandIn.class);

    private EventAdmin eventAdmin;
    private ConfigurationAdmin configAdmin;
    private Dictionary<?, ?> props;
    private volatile boolean enrolled;
    private volatile String deviceId;
    private volatile URL enrollUrl;

    @Activate
    public void activate(ComponentContext ctx) {
        load(ctx.getProperties());
    }

    @Modified
    public void modified(ComponentContext ctx) {
        load(ctx.getProperties());
    }

    private synchronized void load(Dictionary<?, ?> properties) {
        this.props = properties;
        this.enrolled = Boolean.parseBoolean(get("enrolled"));
        this.deviceId = get("deviceId");
        this.enrollUrl = url("enrollUrl");
    }

    @Reference
    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    public void unsetEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = null;
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = null;
    }

    @Override
    public void enroll(String name, Map<String, String> optionalMap, URI edgeManagerUrl, URL apiUrl)
            throws PredixCloudIdentityException {
        if (name == null || name.trim().isEmpty()) {
            throw new PredixCloudIdentityException("Enrollment needs an access token");
        }
        String id = optionalMap == null ? null : optionalMap.get(DEVICE_ID_PARAM);
        if (id == null || id.trim().isEmpty()) {
            id = this.deviceId;
        }
        if (id == null || id.trim().isEmpty()) {
            throw new PredixCloudIdentityException("Enrollment needs a device id");
        }
        synchronized (this) {
            this.deviceId = id.trim();
            if (apiUrl != null) {
                this.enrollUrl = apiUrl;
            }
            this.enrolled = true;
        }
        _logger.info("Device " + this.deviceId + " enrolled");
        try {
            Configuration configuration = this.configAdmin.getConfiguration(SERVICE_PID, null);
            Dictionary<String, Object> saved = configuration.getProperties() == null ? new Hashtable<String, Object>()
                    : configuration.getProperties();
            saved.put("enrolled", "true");
            saved.put("deviceId", this.deviceId);
            if (apiUrl != null) {
                saved.put("enrollUrl", apiUrl.toString());
            }
            configuration.update(saved);
        } catch (IOException e) {
            _logger.error("The enrolled state could not be saved in " + SERVICE_PID, e);
        }
        Map<String, Object> eventProps = new HashMap<String, Object>();
        eventProps.put(DEVICE_ID_PARAM, this.deviceId);
        this.eventAdmin.postEvent(new Event(PredixIdentityEvents.ENROLLED_EVENT, eventProps));
    }

    /**
     * Both certificate-based enrollment methods only throw in this stub, whereas the host's
     * IClientIdentity service enrolls the device with a certificate.
     */
    @Override
    public void enrollCertificateBased() throws PredixCloudIdentityException {
        throw new PredixCloudIdentityException("Certificate based enrollment is not part of this stand-in");
    }

    @Override
    public void enrollCertificateBased(String name, String edgeManagerURI, char[] sharedKey, URL UaaUrl)
            throws PredixCloudIdentityException {
        throw new PredixCloudIdentityException("Certificate based enrollment is not part of this stand-in");
    }

    @Override
    public AuthMode getAuthMode() {
        String mode = get("authMode");
        return mode == null ? AuthMode.CLIENT_CREDENTIALS : AuthMode.valueOf(mode.trim());
    }

    @Override
    public String constructJWTBearerToken() {
        return get("jwtBearerToken");
    }

    @Override
    public URL getEnrollUrl() {
        return this.enrollUrl;
    }

    @Override
    public boolean isEnrolled() {
        return this.enrolled;
    }

    @Override
    public URL getAuthorizeUrl() {
        return url("authorizeUrl");
    }

    @Override
    public URL getOAuthTokenURL() {
        return url("oauthTokenUrl");
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String getMacAddress() {
        String mac = get("macAddress");
        return mac != null ? mac : Utils.getDeviceMACAddress();
    }

    @Override
    public String getClientId() {
        String clientId = get("clientId");
        return clientId != null ? clientId : this.deviceId;
    }

    @Override
    public char[] getClientSecret() {
        String secret = get("clientSecret");
        return secret == null ? null : secret.toCharArray();
    }

    @Override
    public URL getCloudUploadURL() {
        return url("cloudUploadUrl");
    }

    @Override
    public URL getYetiSignatureURL() {
        return url("yetiSignatureUrl");
    }

    @Override
    public boolean autoEnrollParamsDefined() {
        return this.enrollUrl != null && get("sharedSecret") != null;
    }

    @Override
    public String getAsdid() {
        return get("asdid");
    }

    private synchronized String get(String key) {
        Object value = this.props == null ? null : this.props.get(key);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    private URL url(String key) {
        String value = get(key);
        try {
            return value == null ? null : new URL(value);
        } catch (MalformedURLException e) {
            _logger.error("Configuration " + SERVICE_PID + ": " + key + " is not a URL: " + value);
            return null;
        }
    }
}
