/*
 * Stand-in for the host's JSON-RPC endpoint (outside code, no registry serves it): serves the methods that
 * services list in their remote.exported.methods property ("<service.pid>/<method>") over the HTTP service.
 */
package com.zalnoren.mbs.webservices.jsonrpc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

/**
 * POST {"method":"&lt;service.pid&gt;/&lt;method&gt;","params":[...],"id":...} to the alias (property
 * <code>alias</code>, default /jsonrpc); the answer is {"id":...,"result":...} or {"id":...,"error":{"code","message"}}.
 */
@Component(name = "com.zalnoren.mbs.webservices.jsonrpc", immediate = true)
public class JsonRpcEndpoint {

    /** The service property that lists the exported methods. */
    public static final String EXPORTED_METHODS = "remote.exported.methods";

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpService httpService;
    private ServiceTracker tracker;
    private String alias;

    @Reference
    public void setHttpService(HttpService httpService) {
        this.httpService = httpService;
    }

    public void unsetHttpService(HttpService httpService) {
        this.httpService = null;
    }

    @Activate
    public void activate(ComponentContext ctx) throws Exception {
        BundleContext bc = ctx.getBundleContext();
        Dictionary<?, ?> props = ctx.getProperties();
        Object a = props != null ? props.get("alias") : null;
        alias = a != null ? a.toString() : "/jsonrpc";
        tracker = new ServiceTracker(bc, bc.createFilter("(" + EXPORTED_METHODS + "=*)"), null);
        tracker.open(true);
        httpService.registerServlet(alias, new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                handle(req, resp);
            }
        }, null, null);
    }

    @Deactivate
    public void deactivate() {
        try {
            httpService.unregister(alias);
        } catch (IllegalArgumentException e) {
            // already gone with the HTTP service
        }
        tracker.close();
    }

    /** Answers one call. */
    void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<?, ?> call = null;
        try {
            call = mapper.readValue(req.getInputStream(), Map.class);
        } catch (IOException e) {
            answer.put("error", error(-32700, "Parse error: " + e.getMessage()));
        }
        if (call != null) {
            if (call.containsKey("jsonrpc")) {
                answer.put("jsonrpc", call.get("jsonrpc"));
            }
            answer.put("id", call.get("id"));
            Object params = call.get("params");
            List<?> args = params == null ? Collections.emptyList()
                    : params instanceof List ? (List<?>) params : Collections.singletonList(params);
            try {
                answer.put("result", invoke(String.valueOf(call.get("method")), args));
            } catch (JsonRpcException e) {
                answer.put("error", error(e.code, e.getMessage()));
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                answer.put("error", error(-32000, t.getClass().getName() + ": " + t.getMessage()));
            } catch (IllegalAccessException | RuntimeException e) {
                answer.put("error", error(-32603, e.toString()));
            }
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        mapper.writeValue(resp.getOutputStream(), answer);
    }

    /**
     * Calls an exported method.
     *
     * @param name "&lt;service.pid&gt;/&lt;method&gt;"
     * @param params the JSON values of its arguments
     * @return what the method returned
     */
    Object invoke(String name, List<?> params) throws JsonRpcException, InvocationTargetException,
            IllegalAccessException {
        int slash = name.lastIndexOf('/');
        ServiceReference ref = slash > 0 ? find(name.substring(0, slash), name) : null;
        Object service = ref != null ? tracker.getService(ref) : null;
        if (service == null) {
            throw new JsonRpcException(-32601, "Method not found: " + name);
        }
        String methodName = name.substring(slash + 1);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == params.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] args = new Object[types.length];
                try {
                    for (int i = 0; i < args.length; i++) {
                        args[i] = mapper.convertValue(params.get(i), mapper.getTypeFactory().constructType(types[i]));
                    }
                } catch (IllegalArgumentException e) {
                    throw new JsonRpcException(-32602, "Invalid params: " + e.getMessage());
                }
                m.setAccessible(true);
                return m.invoke(service, args);
            }
        }
        throw new JsonRpcException(-32601, "Method not found: " + name + " with " + params.size() + " params");
    }

    private ServiceReference find(String pid, String name) {
        ServiceReference[] refs = tracker.getServiceReferences();
        if (refs != null) {
            for (ServiceReference ref : refs) {
                if (pid.equals(ref.getProperty(Constants.SERVICE_PID)) && exported(ref.getProperty(EXPORTED_METHODS), name)) {
                    return ref;
                }
            }
        }
        return null;
    }

    private static boolean exported(Object methods, String name) {
        if (methods instanceof String[]) {
            return Arrays.asList((String[]) methods).contains(name);
        }
        if (methods instanceof Collection) {
            return ((Collection<?>) methods).contains(name);
        }
        return name.equals(methods);
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        return e;
    }

    /** A call that names no exported method or gives wrong arguments. */
    static final class JsonRpcException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        JsonRpcException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
