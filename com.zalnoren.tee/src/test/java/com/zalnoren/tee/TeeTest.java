/*
 * Runs the TEE bundle in a real Felix framework: the working folder under target/tee-test is
 * wiped, three projects of one shell-script test case each are written, then Felix starts with an
 * EventAdmin that queues every event and a mocked HttpService. A TeeManagerImpl is activated
 * through a mocked ComponentContext and registered before the Activator starts, and the TeeAccess
 * service the Activator registers is what the tests call. Tests start runs and block in await()
 * until an event with a given topic arrives; the queue is emptied before each test. The framework,
 * the manager and the logs folder are shared by all tests, so runs from one test stay in the logs
 * for the next unless they are cleared.
 */
package com.zalnoren.tee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zalnoren.mbs.webservices.jsonrpc.JsonRpcEndpoint;
import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.impl.TeeManagerImpl;
import com.zalnoren.tee.log.manager.LogsManager;
import com.zalnoren.tee.log.manager.TestRun;
import com.zalnoren.tee.log.manager.TestRunComparator;
import com.zalnoren.tee.remote.TeeAccess;
import com.zalnoren.tee.remote.impl.Activator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/** The bundle in a real framework: its activator, the TEE manager stand-in, EventAdmin and the HTTP service. */
public class TeeTest {

    /**
     * Everything the tests write lives under this folder, made absolute so the paths passed to the
     * manager and compared in assertions do not depend on later resolution.
     */
    private static final File TMP = new File("target/tee-test").getAbsoluteFile();
    private static final File LOGS = new File(TMP, "logs");
    private static final File PROJECTS = new File(TMP, "projects");
    /**
     * Both posted and sent events land in this one queue, which is what await() reads.
     */
    private static final BlockingQueue<Event> EVENTS = new LinkedBlockingQueue<>();
    /**
     * Static, so the test for the "/tests" alias can verify registrations the Activator made
     * during startup.
     */
    private static final HttpService HTTP = mock(HttpService.class);

    private static Felix felix;
    private static Activator activator;
    private static TeeManagerImpl manager;
    private static TeeAccess access;

    @BeforeClass
    public static void startFramework() throws Exception {
        if (TMP.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(TMP.toPath())) {
                // Reverse order puts every child path before its parent, so files are deleted
                // before the folders that hold them.
                all.sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // check.tc passes only when GREETING is "hi"; fail.tc always exits with status 3; slow.tc
        // runs for 30 seconds, so a terminate has time to find it running.
        tc("Demo", "check", "test \"$GREETING\" = hi");
        tc("Broken", "fail", "exit 3");
        tc("Slow", "slow", "exec sleep 30");
        Map<String, Object> conf = new HashMap<>();
        conf.put("org.osgi.framework.storage", new File(TMP, "felix").getPath());
        // The same folder as the manager's results.dir below, so the framework and the manager
        // refer to one logs folder.
        conf.put("tee.sa.osgi.base.logs", LOGS.getPath());
        felix = new Felix(conf);
        felix.start();
        BundleContext bc = felix.getBundleContext();
        bc.registerService(EventAdmin.class.getName(), new EventAdmin() {
            public void postEvent(Event event) {
                EVENTS.add(event);
            }

            public void sendEvent(Event event) {
                EVENTS.add(event);
            }
        }, null);
        // Any code that asks for a default context gets a non-null mock.
        when(HTTP.createDefaultHttpContext()).thenReturn(mock(HttpContext.class));
        bc.registerService(HttpService.class.getName(), HTTP, null);
        manager = new TeeManagerImpl();
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("projects.dir", PROJECTS.getPath());
        props.put("results.dir", LOGS.getPath());
        // Activated and registered before the Activator starts, so the manager service is present
        // when the Activator's start runs.
        manager.activate(context(bc, props));
        bc.registerService(TeeManager.class.getName(), manager, null);
        activator = new Activator();
        activator.start(bc);
        ServiceReference<?> ref = bc.getServiceReference(TeeAccess.class.getName());
        assertNotNull("TeeAccess registered", ref);
        access = (TeeAccess) bc.getService(ref);
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        // Torn down in the reverse order of setup.
        activator.stop(felix.getBundleContext());
        manager.deactivate();
        felix.stop();
        felix.waitForStop(5000);
    }

    @Before
    public void noOldEvents() {
        EVENTS.clear();
    }

    @Test
    public void teeAccessIsExportedListsAndExecutes() throws Exception {
        ServiceReference<?> ref = felix.getBundleContext().getServiceReference(TeeAccess.class.getName());
        // The service carries a fixed pid and lists its five exported methods under one property.
        assertEquals("TeeAccess", ref.getProperty("service.pid"));
        assertArrayEquals(new String[] { "TeeAccess/listProjects", "TeeAccess/listTestCases", "TeeAccess/executeProject",
            "TeeAccess/executeTestCase", "TeeAccess/terminate" }, (String[]) ref.getProperty("remote.exported.methods"));
        String demo = new File(PROJECTS, "Demo").getPath();
        assertTrue(Arrays.asList(access.listProjects()).contains(demo));
        assertTrue(Arrays.asList(access.listTestCases()).contains(new File(demo, "check.tc").getPath()));

        // The environment map supplies GREETING=hi, which the script checks, so this run passes.
        access.executeProject(demo, Collections.singletonMap("GREETING", "hi"));
        Event done = await("com/zalnoren/tee/remote");
        assertEquals("PASSED", done.getProperty("test.result"));
        assertEquals(1000, done.getProperty("execution"));
        // The event's test.path is the run's folder, and a summary.html is written in it.
        assertTrue(new File((String) done.getProperty("test.path"), "summary.html").isFile());
        // Without the environment the script's test fails, so the same project now reports FAILED.
        access.executeProject(demo, null);
        assertEquals("FAILED", await("com/zalnoren/tee/remote").getProperty("test.result"));
    }

    @Test
    public void terminateCancelsTheRunningJob() throws Exception {
        access.executeTestCase(new File(PROJECTS, "Slow/slow.tc").getPath(), null, null);
        // the job before it may still be the current one for a moment after its last event
        Job job = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, until a current job exists and is
        // RUNNING.
        for (int i = 0; i < 200 && ((job = manager.getCurrentJob()) == null || job.getState() != Job.RUNNING); i++) {
            Thread.sleep(50);
        }
        access.terminate();
        Event done = await("com/zalnoren/tee/remote");
        assertEquals("CANCELED", done.getProperty("test.result"));
        // A cancelled run reports no result folder.
        assertNull(done.getProperty("test.path"));
    }

    @Test
    public void finishedProjectPostsTheSummaryLink() throws Exception {
        access.executeProject(new File(PROJECTS, "Broken").getPath(), null);
        Event finished = await("tee/project/finished");
        String link = (String) finished.getProperty("test.path");
        String prefix = "/tee/manager/viewsummary.html?testurl=";
        assertTrue(link, link.startsWith(prefix));
        String url = URLDecoder.decode(link.substring(prefix.length()), "UTF-8");
        // await() throws away events of other topics, so this passes only because the
        // project-finished event is queued before the final remote event.
        String path = (String) await("com/zalnoren/tee/remote").getProperty("test.path");
        // Both paths are canonicalized so that cutting off the logs prefix leaves the run's
        // relative part, for example "/Broken/2", giving "/tests/Broken/2/summary.html".
        String run = new File(path).getCanonicalPath().substring(new File(LOGS.getPath()).getCanonicalPath().length());
        assertEquals("/tests" + run + "/summary.html", url);
    }

    @Test
    public void testsAliasServesOnlyInsideTheLogsFolder() throws Exception {
        ArgumentCaptor<String> name = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<HttpContext> ctx = ArgumentCaptor.forClass(HttpContext.class);
        // Captures the resource name and context the Activator registered under "/tests", which
        // the lookups below run through.
        verify(HTTP).registerResources(eq("/tests"), name.capture(), ctx.capture());
        verify(HTTP).registerResources(eq("/tee/manager"), eq("/res"), isNull());
        assertNotNull(getClass().getResource("/res/viewsummary.html"));
        File inside = new File(LOGS, "P/1/summary.html");
        inside.getParentFile().mkdirs();
        Files.write(inside.toPath(), "<html/>".getBytes());
        Files.write(new File(TMP, "secret.txt").toPath(), "x".getBytes());
        // A file inside the logs folder maps to its own file URL.
        assertEquals(inside.toURI().toURL(), ctx.getValue().getResource(name.getValue() + "/P/1/summary.html"));
        // A path that climbs out of the logs folder gives null, as does a path naming a folder in
        // the next line.
        assertNull(ctx.getValue().getResource(name.getValue() + "/../secret.txt"));
        assertNull(ctx.getValue().getResource(name.getValue() + "/P/1"));
    }

    @Test
    public void logsManagerListsFiltersSortsAndClears() throws Exception {
        // Earlier tests have left runs in the shared logs folder, so they are cleared to make the
        // count below exact.
        LogsManager.doAction(LogsManager.CLEAR_ACTION);
        access.executeProject(new File(PROJECTS, "Demo").getPath(), Collections.singletonMap("GREETING", "hi"));
        await("com/zalnoren/tee/remote");
        access.executeTestCase(new File(PROJECTS, "Broken/fail.tc").getPath(), null, null);
        await("com/zalnoren/tee/remote");

        List<TestRun> runs = LogsManager.getTestRuns();
        assertEquals(2, runs.size());
        // Sorted by key "2" ascending, the failed run comes first; by key "0" descending below,
        // "fail" comes before "Demo".
        Collections.sort(runs, new TestRunComparator("2", "asc"));
        assertEquals("FAILED", runs.get(0).getStatus());
        assertEquals("fail", runs.get(0).getName());
        assertEquals("PASSED", runs.get(1).getStatus());
        assertEquals("Demo", runs.get(1).getName());
        Collections.sort(runs, new TestRunComparator("0", "desc"));
        assertEquals("fail", runs.get(0).getName());
        // The same run matches with status "PASS" but not with "FAIL", and the failed run does not
        // match when the second argument is "nope".
        assertTrue(runs.get(1).matches("Dem", null, "PASS"));
        assertFalse(runs.get(1).matches("Dem", null, "FAIL"));
        assertFalse(runs.get(0).matches("Demo", "nope", null));
        assertTrue(runs.get(0).getTimeStampURL().startsWith("/tee/manager/viewsummary.html?testurl="));

        // a summary cut short after its status marker gives an unknown status; a link in a run is
        // removed by the clear, what it points to is kept
        File cut = new File(LOGS, "Cut/1/summary.html");
        cut.getParentFile().mkdirs();
        // A summary holding nothing after its status marker, which the test expects to read as
        // status "Unknown".
        Files.write(cut.toPath(), "<td id=\"project.status\">\n".getBytes());
        File kept = new File(TMP, "kept/data.txt");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "x".getBytes());
        // A symbolic link inside the run folder to a folder outside the logs folder.
        Files.createSymbolicLink(new File(cut.getParentFile(), "link").toPath(), kept.getParentFile().toPath());
        runs = LogsManager.getTestRuns();
        Collections.sort(runs, new TestRunComparator("2", "asc"));
        // With the cut run there are three runs, and under this sort the cut run sits at index 2.
        assertEquals("Unknown", runs.get(2).getStatus());

        LogsManager.doAction(LogsManager.CLEAR_ACTION);
        // The clear removes the link but not the folder it points to; the next lines check that no
        // runs and no files are left in the logs folder.
        assertTrue(kept.isFile());
        assertTrue(LogsManager.getTestRuns().isEmpty());
        assertEquals(0, LOGS.list().length);
    }

    @Test
    public void jsonRpcEndpointCallsTeeAccess() throws Exception {
        // A mock of its own, so the captured servlet comes only from this endpoint.
        HttpService http = mock(HttpService.class);
        JsonRpcEndpoint endpoint = new JsonRpcEndpoint();
        endpoint.setHttpService(http);
        endpoint.activate(context(felix.getBundleContext(), new Hashtable<>()));
        ArgumentCaptor<HttpServlet> servlet = ArgumentCaptor.forClass(HttpServlet.class);
        // The servlet is registered at "/jsonrpc" with null init parameters and null context.
        verify(http).registerServlet(eq("/jsonrpc"), servlet.capture(), isNull(), isNull());

        // The reply echoes the request id 7 and holds the project list as its result.
        Map<?, ?> ok = post(servlet.getValue(), "{\"method\":\"TeeAccess/listProjects\",\"params\":[],\"id\":7}");
        assertEquals(7, ok.get("id"));
        assertTrue(((List<?>) ok.get("result")).contains(new File(PROJECTS, "Demo").getPath()));
        Map<?, ?> err = post(servlet.getValue(), "{\"method\":\"TeeAccess/hashCode\",\"params\":[],\"id\":8}");
        // hashCode is not among the exported methods, so the reply carries JSON-RPC's
        // method-not-found code, -32601.
        assertEquals(-32601, ((Map<?, ?>) err.get("error")).get("code"));
        endpoint.deactivate();
    }

    private static Map<?, ?> post(HttpServlet servlet, String body) throws Exception {
        // The request body is served from memory, and the reply is collected in out and parsed as
        // JSON once service() returns.
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn("POST");
        when(req.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                // Reports the stream as finished once every byte of the body has been read.
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener l) {
            }
        });
        HttpServletResponse resp = mock(HttpServletResponse.class);
        when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                out.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener l) {
            }
        });
        servlet.service(req, resp);
        return new ObjectMapper().readValue(out.toByteArray(), Map.class);
    }

    private static Event await(String topic) throws InterruptedException {
        // Waits up to 20 seconds for each next event, drops events of other topics, and fails once
        // 20 seconds pass with no event at all.
        for (Event e; (e = EVENTS.poll(20, TimeUnit.SECONDS)) != null;) {
            if (topic.equals(e.getTopic())) {
                return e;
            }
        }
        throw new AssertionError("no event " + topic);
    }

    private static ComponentContext context(BundleContext bc, Hashtable<String, Object> props) {
        // Only the bundle context and the properties are stubbed; the manager and the endpoint are
        // activated through this.
        ComponentContext ctx = mock(ComponentContext.class);
        when(ctx.getBundleContext()).thenReturn(bc);
        when(ctx.getProperties()).thenReturn(props);
        return ctx;
    }

    private static void tc(String project, String name, String script) throws Exception {
        File f = new File(PROJECTS, project + "/" + name + ".tc");
        f.getParentFile().mkdirs();
        // Each case is written as PROJECTS/<project>/<name>.tc, holding the script followed by a
        // newline.
        Files.write(f.toPath(), (script + "\n").getBytes());
    }
}
