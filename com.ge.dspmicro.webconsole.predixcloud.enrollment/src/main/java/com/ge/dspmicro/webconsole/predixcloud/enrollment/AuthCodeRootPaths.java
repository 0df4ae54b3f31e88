package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

/**
 * Answers AuthCodeServer's resource at the root paths its @Paths give, so the redirect URI that EnrollPlugin hands
 * out (https://host:port/authcode) reaches handleAuthcode. The JAX-RS publisher serves resources only under its root
 * (/services): at the alias "/" the HTTP service hands its servlet the whole path as servlet path, and no resource
 * matches. Each alias here forwards the request to the same path under the publisher's root.
 */
@Component(immediate = true)
public class AuthCodeRootPaths {

    static final String PUBLISHER_ROOT = "/services";
    static final String[] ALIASES = { "/authcode", "/addresses", "/enroll" };

    private HttpService httpService;

    @Activate
    public void activate() throws ServletException, NamespaceException {
        for (String alias : ALIASES) {
            this.httpService.registerServlet(alias, new Forward(), null, null);
        }
    }

    @Deactivate
    public void deactivate() {
        for (String alias : ALIASES) {
            this.httpService.unregister(alias);
        }
    }

    @Reference
    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    public void unsetHttpService(HttpService httpService) {
        this.httpService = null;
    }

    /**
     * Forwards to the same path and query under the publisher's root. An error's message is written as the body at
     * once: the forward closes the response before the container would write its error page.
     */
    static class Forward extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
            String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
            String query = req.getQueryString() == null ? "" : "?" + req.getQueryString();
            req.getRequestDispatcher(PUBLISHER_ROOT + path + query).forward(req, new HttpServletResponseWrapper(res) {
                @Override
                public void sendError(int status, String message) throws IOException {
                    setStatus(status);
                    getWriter().print(message);
                }
            });
        }
    }
}
