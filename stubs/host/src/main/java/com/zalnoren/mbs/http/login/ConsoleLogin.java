/*
 * Stand-in for the host's login (outside code, no registry serves it): once the Web Console's own login has
 * accepted a user, puts a user admin Authorization for that user on the request and on its session under
 * "org.osgi.service.useradmin.authorization" (HttpContext.AUTHORIZATION), where the host's REST endpoints look.
 * A servlet Filter on the HTTP whiteboard for every context: in the console's context the console's login has
 * already run (it set its user attribute); in the others (the JAX-RS publisher's servlet, registered through the
 * HTTP service) a Basic header is checked with the console's own security provider.
 */
package com.zalnoren.mbs.http.login;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.felix.webconsole.WebConsoleSecurityProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

/**
 * Registers the login filter while active.
 */
@Component(name = "com.zalnoren.mbs.http.login", immediate = true)
public class ConsoleLogin {

    /** The request attribute the Web Console sets once its login has accepted the user. */
    static final String CONSOLE_USER = "org.apache.felix.webconsole.user";

    private BundleContext bundleContext;
    private ServiceRegistration<Filter> registration;

    @Activate
    public void activate(ComponentContext ctx) {
        this.bundleContext = ctx.getBundleContext();
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("osgi.http.whiteboard.filter.pattern", "/*");
        // every whiteboard context (the console's) and the HTTP service's (the JAX-RS publisher's)
        props.put("osgi.http.whiteboard.context.select",
                "(|(osgi.http.whiteboard.context.name=*)(osgi.http.whiteboard.context.httpservice=*))");
        this.registration = this.bundleContext.registerService(Filter.class, new LoginFilter(), props);
    }

    @Deactivate
    public void deactivate() {
        this.registration.unregister();
        this.registration = null;
    }

    /** @return the user the console's login accepted for this request, or null */
    String loggedInUser(HttpServletRequest request) {
        if (request.getAttribute(CONSOLE_USER) != null) {
            Object user = request.getAttribute(HttpContext.REMOTE_USER);
            return user != null ? user.toString() : String.valueOf(request.getRemoteUser());
        }
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String userPassword;
        try {
            userPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = userPassword.indexOf(':');
        ServiceReference<WebConsoleSecurityProvider> ref = this.bundleContext.getServiceReference(WebConsoleSecurityProvider.class);
        if (colon < 0 || ref == null) {
            return null;
        }
        WebConsoleSecurityProvider provider = this.bundleContext.getService(ref);
        try {
            String user = userPassword.substring(0, colon);
            return provider != null && provider.authenticate(user, userPassword.substring(colon + 1)) != null ? user : null;
        } finally {
            this.bundleContext.ungetService(ref);
        }
    }

    /** Puts the Authorization of a logged-in user on the request and its session. */
    class LoginFilter implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
            // nothing to set up
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String user = loggedInUser(request);
            if (user != null) {
                Authorization auth = new UserAuthorization(user);
                request.setAttribute(HttpContext.AUTHORIZATION, auth);
                request.getSession(true).setAttribute(HttpContext.AUTHORIZATION, auth);
            }
            chain.doFilter(req, res);
        }

        @Override
        public void destroy() {
            // nothing to release
        }
    }

    /** The roles of a logged-in user: the user itself and everyone's role. */
    static class UserAuthorization implements Authorization {

        private final String name;

        UserAuthorization(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public boolean hasRole(String role) {
            return this.name.equals(role) || "user.anyone".equals(role);
        }

        @Override
        public String[] getRoles() {
            return new String[] { this.name };
        }
    }
}
