/*
 * Renders the Felix web console enrollment page. On each request it fills resolver variables with
 * the authcode redirect URI, the current UAA and enrollment URLs from the identity service, and a
 * status line built from the success and message query parameters, then writes the body template.
 * It also pushes the redirect URI to the IAuthCodeServer, so the authorize and token requests
 * later use the same value. activate registers the plugin with the bundle context, and both
 * service references are optional.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.service.component.ComponentContext;

/**
 * OSGi Service implementation of a Felix SimpleWebConsolePlugin which provides
 * the page for enrolling a device with cloud services.
 */
@Component(name = EnrollPlugin.SERVICE_PID)
public class EnrollPlugin extends SimpleWebConsolePlugin {
    
    // Component name
    public static final String SERVICE_PID = "com.ge.dspmicro.webconsole.predixcloud.enrollment";
 
    /**
     * CSS classes appended to "ui-state-" in the status paragraph; success uses highlight, failure
     * uses error.
     */
    private static final String SUCCESS_CLASS = "highlight";
    private static final String MESSAGE_PARAM = "message";
    private static final String ERROR_CLASS = "error";
    private static final String STATUS_MESSAGE_KEY = "statusMessage";
    private static final String SUCCESS_PARAM = "success";
    private static final String ENROLL_URI_KEY = "enrollUri";
    private static final String UAA_URI_KEY = "uaaUri";

	private static final long serialVersionUID = 1L;
	private static final String CATEGORY = "Technician Console";
    private static final String LABEL = "enroll";
    private static final String[] CSS_REFS = new String[] {
        "/enroll/res/css/bootstrap.min.css",
        "/enroll/res/css/bootstrap-theme.min.css",
        "/enroll/res/css/app.css",
    };
    /**
     * Read once per instance when the plugin object is constructed.
     */
    private final String TEMPLATE = readTemplateFile("/res/body.html");
    
    private IAuthCodeServer server;
    private IClientIdentity identityService;
    private WebConsoleUtilWrapper utilWrapper = new WebConsoleUtilWrapper();
    private static final EnrollPluginResources _resources = EnrollPluginResources.getInstance();
    
    /**
     * Instantiate with the plugin label, the localized title and the CSS references.
     */
    public EnrollPlugin() {
        // The label "enroll" is the page path that AuthCodeServer redirects back to.
        super(LABEL, _resources.getString("plugin.title"), CSS_REFS);
    }
    
    /**
     * Activate the plugin.
     * @param ctx
     */
    @Activate
    public void activate(ComponentContext ctx) {
        // setup web resources, variables and authentication method
        register(ctx.getBundleContext());
    }
    
    @Override
    protected void renderContent(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException {
        // Set the redirect to our endpoint.
        DefaultVariableResolver resolver = utilWrapper.getVariableResolver(req);

        // Copy the https redirect Uri to the server
        String redirectUrl = "https://" + req.getServerName() 
                                        + ":" + req.getServerPort()
                                        + "/authcode";
        
        resolver.put("redirectUri",  redirectUrl);

        // Every render overwrites the server's redirect URL with this one.
        if (server != null) {
            server.setRedirectUrl(redirectUrl);
        }
        
        // Add the uaa and enroll uris to the console query
        if (identityService != null && identityService.getAuthorizeUrl() != null 
                && !identityService.getAuthorizeUrl().toString().isEmpty()) {
            // Strips "/oauth/authorize" to leave the UAA base, to which AuthCodeServer later
            // appends its own paths.
            resolver.put(UAA_URI_KEY, identityService.getAuthorizeUrl().toString().replace("/oauth/authorize", ""));
        } else {
            resolver.put(UAA_URI_KEY, "");
        }
        
        if (identityService != null && identityService.getEnrollUrl() != null 
                && !identityService.getEnrollUrl().toString().isEmpty()) {
            resolver.put(ENROLL_URI_KEY, identityService.getEnrollUrl().toString());
        } else {
            resolver.put(ENROLL_URI_KEY, "");
        }
        
        // Add any status messages from the server
        resolver.put(STATUS_MESSAGE_KEY, "");
        String success = req.getParameter(SUCCESS_PARAM);
        String messageTemplate = "<p class=\"statline ui-state-%s\">%s</p>";
        // Any other success value, or none, leaves the status message empty.
        if (success != null && success.equals("false")) {
            resolver.put(STATUS_MESSAGE_KEY, 
                String.format(messageTemplate, ERROR_CLASS, StringEscapeUtils.escapeHtml4(req.getParameter(MESSAGE_PARAM))));
        } else if (success != null && success.equals("true")) {
            resolver.put(STATUS_MESSAGE_KEY, 
                    String.format(messageTemplate, SUCCESS_CLASS, StringEscapeUtils.escapeHtml4(req.getParameter(MESSAGE_PARAM))));
        }     
        
        // The template is written unchanged.
        response.getWriter().println(TEMPLATE);
    }

    
    
    /**
     * @return The category the plugin wants to be in as a string.
     */
    public String getCategory() {
            return CATEGORY;
    }
    
    /**
     * Optional reference, so the field may be null.
     */
    @Reference(type = '?')
    public void setAuthCodeServer(IAuthCodeServer server) {
        this.server = server;
    }
    
    public void unsetAuthCodeServer(IAuthCodeServer authCodeServer) {
        this.server = null;
    }
    
    @Reference(type = '?')
    public void setIdentityService(IClientIdentity service) {
        this.identityService = service;
    }
    
    public void unsetIdentityService(IClientIdentity service) {
        this.identityService = null;
    }
}
