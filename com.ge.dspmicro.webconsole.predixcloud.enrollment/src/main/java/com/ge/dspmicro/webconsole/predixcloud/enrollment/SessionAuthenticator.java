/*
 * Checks whether an HTTP request already carries an OSGi UserAdmin Authorization, looking first in
 * the request attributes and then in an existing session. When neither holds one, it sends a Basic
 * authentication challenge with a 401 error and returns false.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.useradmin.Authorization;

public final class SessionAuthenticator {

    private static final String AUTHORIZATION_KEY = "org.osgi.service.useradmin.authorization"; //$NON-NLS-1$
    private static final String AUTH_RESPONSE_HEADER = "WWW-Authenticate"; //$NON-NLS-1$
    private static final String AUTH_RESPONSE_VALUE = "Basic realm=\"Predix Machine Distribution Provider\""; //$NON-NLS-1$

    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) {
        Authorization auth = null;
        Object attribute = request.getAttribute(AUTHORIZATION_KEY);
        // The instanceof test also rejects null and objects of other types, so such an attribute
        // falls through to the session check.
        if (attribute instanceof Authorization) {
            auth = (Authorization) attribute;
            return true;
        }
        // getSession(false) returns null instead of creating a session, so an unauthenticated
        // request never starts one.
        if (auth == null && request.getSession(false) != null) {
            attribute = request.getSession(false).getAttribute(AUTHORIZATION_KEY);
            if (attribute instanceof Authorization) {
                auth = (Authorization) attribute;
                return true;
            }
        }

        if (auth == null) {
            // The header asks the client for Basic credentials in this realm.
            response.setHeader(AUTH_RESPONSE_HEADER, AUTH_RESPONSE_VALUE);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            try {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } catch (IOException e) {
                // the error page could not be sent; the status is already set
            }
        }
        return false;
    }
}
