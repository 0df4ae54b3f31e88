package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import aQute.bnd.annotation.component.Component;

/**
 * Reads and writes the JSON bodies of AuthCodeServer (ClientCredentials in, EnrollmentStatus and the address list
 * out). The JAX-RS publisher adds every service whose class carries @Provider to its application.
 */
@Provider
@Component(provide = Object.class)
public class JsonProvider extends JacksonJsonProvider {
    // Jackson's JSON reader and writer as they are
}
