/*
 * Returns the Felix web console's variable resolver for a request, cast to
 * DefaultVariableResolver; any other resolver type throws ClassCastException.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import javax.servlet.http.HttpServletRequest;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.WebConsoleUtil;

public class WebConsoleUtilWrapper {
    
    public DefaultVariableResolver getVariableResolver(HttpServletRequest req) {
        return (DefaultVariableResolver) WebConsoleUtil.getVariableResolver(req);
    }
}
