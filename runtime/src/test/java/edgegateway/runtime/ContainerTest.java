/*
 * Builds a Felix framework from the launcher's property files, lets AutoProcessor install and
 * start the configured bundles, and selects the project's bundles by the suffix of their location.
 * It then checks those bundles and their DS components through notActive, retrying for up to 30 s,
 * and probes HTTP endpoints through status, which also retries. It ends by reading the bundles'
 * wirings for one exported package. notActive, referenceInterface and field reach the Service
 * Component Runtime only by reflection, so its API never has to be on the test's class path. The
 * framework is stopped in finally, so a failed assertion still shuts it down and frees its HTTP
 * port.
 */
package edgegateway.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Boots the container as start.sh does (same conf/, bundle/, load/ and home/ under target/container, the surefire
 * working directory) and checks that every DS component of the project's bundles is active and that the Web Console
 * answers with its login. Delayed components are activated by getting their services, as a user of them would.
 */
public class ContainerTest {

    /** the project's bundles and stand-ins are the build's snapshots in bundle/; the served bundles are releases */
    private static final String PROJECT = "-SNAPSHOT.jar";
    /**
     * The value of ComponentConfigurationDTO.ACTIVE in the DS runtime DTOs, held as a plain int
     * because the state field is read by reflection.
     */
    private static final int ACTIVE = 8;
    private static final String WSCLIENT = "com.ge.dspmicro.wsclient.impl.jsr356";

    @Test
    public void everyProjectComponentIsActiveAndTheConsoleAnswers() throws Exception {
        // Fills the system properties from conf/, then the framework configuration, then copies
        // system properties into that map, so values given with -D reach the framework just as
        // they do under start.sh.
        Main.loadSystemProperties();
        Map<String, String> props = Main.loadConfigProperties();
        Main.copySystemProperties(props);
        // A storage folder of its own under the working directory, so bundles cached by a start.sh
        // run there are not reused and that cache is left untouched.
        props.put("org.osgi.framework.storage", "felix-cache-test");
        // Takes the first FrameworkFactory registered under META-INF/services on the class path.
        Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
        // init must come before AutoProcessor, which needs the framework's bundle context to
        // install and start the auto bundles; start then brings them up by start level.
        fw.init();
        try {
            AutoProcessor.process(props, fw.getBundleContext());
            fw.start();
            BundleContext ctx = fw.getBundleContext();

            List<Bundle> project = new ArrayList<>();
            for (Bundle b : ctx.getBundles()) {
                if (b.getLocation().endsWith(PROJECT)) {
                    project.add(b);
                }
            }
            assertTrue("no project bundle in bundle/", !project.isEmpty());

            List<String> notActive = null;
            // Components activate asynchronously after start returns, so the check repeats every
            // 500 ms; once 30 s have passed, the last list is the one reported.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
                notActive = notActive(ctx, project);
                if (notActive.isEmpty()) {
                    break;
                }
            }
            assertTrue("components of the project's bundles that are not active:\n" + String.join("\n", notActive),
                    notActive.isEmpty());

            // Uses the HTTP port taken from the same configuration the framework was started with.
            String base = "http://localhost:" + props.get("org.osgi.service.http.port");
            String console = base + "/system/console/components";
            // Without credentials the console's login answers 401; status retries through the 404
            // or 503 seen while the servlet is still being registered.
            assertEquals(401, status(console, null));
            assertEquals(200, status(console, "admin:admin"));
            // the enrollment resource also answers at the root paths of its @Paths (the page's redirect URI)
            assertEquals(200, status(base + "/authcode/status", "admin:admin"));

            // other bundles import the WebSocket client container's package to take its service
            boolean exported = false;
            for (Bundle b : project) {
                // A bundle wiring's capabilities in the package namespace are its exported
                // packages; |= across all project bundles means any one exporter passes the check.
                for (BundleCapability c : b.adapt(BundleWiring.class).getCapabilities(BundleRevision.PACKAGE_NAMESPACE)) {
                    exported |= WSCLIENT.equals(c.getAttributes().get(BundleRevision.PACKAGE_NAMESPACE));
                }
            }
            assertTrue(WSCLIENT + " is not exported", exported);
        } finally {
            fw.stop();
            fw.waitForStop(30000);
        }
    }

    /** Reads ServiceComponentRuntime's DTOs; by reflection, since its classes are the framework's, not this test's. */
    private static List<String> notActive(BundleContext ctx, List<Bundle> project) throws Exception {
        List<String> out = new ArrayList<>();
        for (Bundle b : project) {
            // A bundle that failed to start has no active components, so its state is reported on
            // its own line; for example, 4 is RESOLVED.
            if (b.getState() != Bundle.ACTIVE) {
                out.add(b.getSymbolicName() + ": bundle not active (state " + b.getState() + ")");
            }
        }
        // Looked up by class name, so the test needs no SCR class to compile.
        ServiceReference<?> ref = ctx.getServiceReference("org.osgi.service.component.runtime.ServiceComponentRuntime");
        if (ref == null) {
            out.add("no ServiceComponentRuntime");
            return out;
        }
        Object scr = ctx.getService(ref);
        // The DTO class comes from the runtime's own class loader, so getMethod matches its
        // parameter type exactly.
        Class<?> descType = scr.getClass().getClassLoader()
                .loadClass("org.osgi.service.component.runtime.dto.ComponentDescriptionDTO");
        Object descs = scr.getClass().getMethod("getComponentDescriptionDTOs", Bundle[].class)
                .invoke(scr, (Object) project.toArray(new Bundle[0]));
        for (Object desc : (Iterable<?>) descs) {
            String name = (String) field(desc, "name");
            Object confs = scr.getClass().getMethod("getComponentConfigurationDTOs", descType).invoke(scr, desc);
            // No configuration at all means the component either requires a configuration that is
            // missing or is disabled; isComponentEnabled tells which.
            if (((java.util.Collection<?>) confs).isEmpty()) {
                out.add(name + ": no configuration (a .cfg in runtime/load?)"
                        + ((Boolean) scr.getClass().getMethod("isComponentEnabled", descType).invoke(scr, desc)
                                ? "" : ", disabled"));
            }
            for (Object conf : (Iterable<?>) confs) {
                int state = (Integer) field(conf, "state");
                if (state != ACTIVE) {
                    StringBuilder line = new StringBuilder(name + ": state " + state);
                    Object unsatisfied = field(conf, "unsatisfiedReferences");
                    // Each unsatisfied reference adds its name, interface and target filter, for
                    // example "x: state 2, unsatisfied reference dispatcher
                    // (…ICommandDispatcher)", where 2 is an unsatisfied reference.
                    for (int i = 0; i < Array.getLength(unsatisfied); i++) {
                        Object u = Array.get(unsatisfied, i);
                        line.append(", unsatisfied reference ").append(field(u, "name")).append(" (")
                                .append(referenceInterface(desc, (String) field(u, "name")))
                                .append(field(u, "target") == null ? "" : " " + field(u, "target")).append(')');
                    }
                    Object failure = field(conf, "failure");
                    out.add(failure == null ? line.toString() : line + ", failure: " + failure);
                }
            }
        }
        return out;
    }

    private static Object referenceInterface(Object desc, String name) throws Exception {
        Object refs = field(desc, "references");
        for (int i = 0; i < Array.getLength(refs); i++) {
            // Matches by reference name among the description's ReferenceDTOs; "?" is returned
            // when none matches.
            if (name.equals(field(Array.get(refs, i), "name"))) {
                return field(Array.get(refs, i), "interfaceName");
            }
        }
        return "?";
    }

    private static Object field(Object dto, String name) throws Exception {
        // The DS DTOs expose public fields, so getField, which sees only public members, finds
        // them.
        return dto.getClass().getField(name).get(dto);
    }

    private static int status(String url, String login) throws Exception {
        HttpURLConnection c = null;
        // Retries every 500 ms: a refused connection (IOException) or a 404 or 503 is tried again
        // until 30 s have passed, then the exception is thrown or the code returned. For example,
        // 404 for two seconds and then 401 gives 401.
        for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(500)) {
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                if (login != null) {
                    // Basic credentials are the user:password text encoded in Base64, sent on
                    // every attempt.
                    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
                }
                int code = c.getResponseCode();
                if (code != 404 && code != 503 || System.currentTimeMillis() > end) {
                    return code;
                }
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            } finally {
                // Disconnects each attempt's connection before the next one is opened.
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }
}
