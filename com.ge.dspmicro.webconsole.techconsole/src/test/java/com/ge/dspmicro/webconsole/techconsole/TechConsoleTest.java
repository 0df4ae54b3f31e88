/*
 * Runs the tech console's page, upload and JSON-RPC paths against a real TechConsoleConfigManager
 * rooted in a temporary folder. The manager's collaborators are mocks: cloud client, command
 * dispatcher, change listener and techconsole service. setUp wires and activates the manager and
 * makes the activator's static tracker return it, so the plugin and the handler both reach this
 * one manager. Page checks read the description back from a variable resolver, and upload checks
 * post a hand-built multipart body and parse the JSON reply. RPC checks call the handler directly
 * and inspect disk, listener calls and dispatched commands. tearDown clears the static tracker so
 * no later test sees this manager.
 */
package com.ge.dspmicro.webconsole.techconsole;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.commandframework.*;
import com.ge.dspmicro.device.api.config.*;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.*;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.WebConsoleConstants;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The tech console's jobs: the page and its upload action (TechConsolePlugin) and the page's JSON-RPC methods
 * (JsonRpcHandler), over a TechConsoleConfigManager wired as SCR wires it, found through the activator's tracker.
 */
public class TechConsoleTest {
    /**
     * Each test gets a fresh directory that becomes the manager's root, so files written in one
     * test never appear in another.
     */
    @Rule public TemporaryFolder home = new TemporaryFolder();

    private final ICloudClient cloud = mock(ICloudClient.class);
    private final ICommandDispatcher dispatcher = mock(ICommandDispatcher.class);
    private final IConfigFileChangedListener listener = mock(IConfigFileChangedListener.class);
    private final ITechconsole techconsole = mock(ITechconsole.class);
    /**
     * The handler is built before setUp runs and gets no manager here, so every call depends on
     * the tracker stub that setUp installs.
     */
    private final JsonRpcHandler rpc = new JsonRpcHandler();
    private TechConsoleConfigManager mgr;
    private TechConsolePlugin plugin;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        // ROOT_FOLDER is static and is set before the manager is built or activated, so folders
        // such as configuration/machine resolve under the temporary root.
        TechConsoleConfigManager.ROOT_FOLDER = home.getRoot().getPath();
        // Only these two folders are configuration folders here; the refusal of
        // configuration/install relies on it being absent from this list.
        when(cloud.getFolders()).thenReturn(Arrays.asList("configuration/machine", "configuration/pfa"));
        // Default cloud target; describe and pushFailures restub it per case.
        when(cloud.getPredixCloudServiceUrl()).thenReturn(new URL("http://cloud/up"));
        mgr = new TechConsoleConfigManager();
        mgr.setCommandDispatcher(dispatcher);
        mgr.addConfigFileChangedListener(listener);
        mgr.setCloudClient(cloud);
        mgr.setTechconsole(techconsole);
        // All references are set before activate, matching SCR, which binds references before it
        // activates a component.
        mgr.activate(mock(ComponentContext.class));
        // The tracker is a static field; a mock returning mgr lets plugin and rpc find the manager
        // without an OSGi framework.
        Activator.techConsoleConfigMgrTracker = mock(ServiceTracker.class);
        when(Activator.techConsoleConfigMgrTracker.getService()).thenReturn(mgr);
        plugin = new TechConsolePlugin();
    }

    @After
    public void tearDown() {
        // Reset the static tracker so this test's mock cannot leak into other tests.
        Activator.techConsoleConfigMgrTracker = null;
    }

    /**
     * The page text carries only the ${cloudUploadDescription} placeholder and the /jsonrpc
     * endpoint. The description itself goes into the request's resolver, which is why the value is
     * read from vars and not from the page.
     */
    private String render() throws Exception {
        HttpServletRequest req = mock(HttpServletRequest.class);
        DefaultVariableResolver vars = new DefaultVariableResolver();
        when(req.getAttribute(WebConsoleConstants.ATTR_CONSOLE_VARIABLE_RESOLVER)).thenReturn(vars);
        HttpServletResponse resp = mock(HttpServletResponse.class);
        StringWriter page = new StringWriter();
        when(resp.getWriter()).thenReturn(new PrintWriter(page));
        plugin.renderContent(req, resp);
        assertTrue(page.toString().contains("${cloudUploadDescription}"));
        assertTrue(page.toString().contains("/jsonrpc"));
        return (String) vars.get("cloudUploadDescription");
    }

    private String describe(String cloudUrl, String extraUrl) throws Exception {
        // A null argument makes the stub return null, which models a target that is not
        // configured.
        when(cloud.getPredixCloudServiceUrl()).thenReturn(cloudUrl == null ? null : new URL(cloudUrl));
        when(cloud.getExtraUploadServiceUrl()).thenReturn(extraUrl == null ? null : new URL(extraUrl));
        return render();
    }

    @Test
    public void pageDescribesTheUploadTargets() throws Exception {
        String push = "Push uploads the configuration folders. Upload target";
        assertEquals(push + ": http://cloud/up", describe("http://cloud/up", null));
        assertEquals(push + ": http://extra/up", describe(null, "http://extra/up"));
        // With both URLs the plural "targets" is used and the cloud is named first; one URL gives
        // the singular form; none gives the no-URL sentence.
        assertEquals(push + "s: the cloud at http://cloud/up and the additional upload service at http://extra/up", describe("http://cloud/up", "http://extra/up"));
        assertEquals(push + ": No cloud or additional upload URL is configured.", describe(null, null));
    }

    @Test
    public void pageDescribesTheCallbackPush() throws Exception {
        mgr.setConfigReadyCallback(mock(IConfigurationsReadyCallback.class));
        String push = "Push hands the configuration folders to the configurations-ready callback. Upload target";
        assertEquals(push + ": http://cloud/up", describe("http://cloud/up", null));
        assertEquals(push + ": http://extra/up", describe(null, "http://extra/up"));
        // Once a configurations-ready callback is set, the lead sentence changes and the order
        // flips: the additional service is named before the cloud.
        assertEquals(push + "s: the additional upload service at http://extra/up and the cloud at http://cloud/up", describe("http://cloud/up", "http://extra/up"));
        assertEquals(push + ": No cloud or additional upload URL is configured.", describe(null, null));
    }

    /**
     * Builds a multipart/form-data body with three parts: action=upload, destdir, and the file
     * under filesToUpload, declared as application/octet-stream. The boundary must match the one
     * in the Content-Type header, and the body ends with the boundary followed by two dashes.
     */
    private JsonNode upload(String destDir, String fileName, byte[] content) throws Exception {
        String b = "tcBoundary42";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"destdir\"\r\n\r\n" + destDir + "\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"filesToUpload\"; filename=\"" + fileName + "\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The content is written as raw bytes so binary values such as 0xff reach the plugin
        // unchanged instead of passing through a String.
        body.write(content);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
        Map<String, Object> attrs = new HashMap<>();
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn("POST");
        when(req.getContentType()).thenReturn("multipart/form-data; boundary=" + b);
        // The length counts the whole body, boundaries and part headers included.
        when(req.getContentLength()).thenReturn(body.size());
        // Exposes the byte array as a servlet stream; isFinished turns true once every byte has
        // been read.
        when(req.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        });
        // Attributes are backed by a real map, so anything the plugin stores with setAttribute
        // comes back from getAttribute; a bare mock would return null.
        when(req.getAttribute(anyString())).thenAnswer(i -> attrs.get(i.getArgument(0)));
        doAnswer(i -> attrs.put(i.getArgument(0), i.getArgument(1))).when(req).setAttribute(anyString(), any());
        HttpServletResponse resp = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        when(resp.getWriter()).thenReturn(new PrintWriter(out));
        plugin.doPost(req, resp);
        verify(resp).setContentType("application/json");
        // The reply is parsed into a tree whose fields FileName, Bytes and Error the callers read;
        // Error is absent on success.
        return new ObjectMapper().readTree(out.toString());
    }

    @Test
    public void uploadStoresTextAndXmlAndTellsListeners() throws Exception {
        File dest = new File(home.getRoot(), "configuration/machine/machine.xml");
        JsonNode r = upload("configuration/machine", "machine.xml", "<?xml version=\"1.0\"?><machine/>".getBytes());
        assertEquals("machine.xml", r.get("FileName").getTextValue());
        // Bytes in the reply must equal the stored file's length on disk.
        assertEquals(dest.length(), r.get("Bytes").getLongValue());
        assertNull(r.get("Error"));
        verify(listener).configFileChanged("configuration/machine", "machine.xml", ConfigFileChangeType.ADDED);

        // The same name uploaded again overwrites the XML with plain text and is reported as
        // REPLACED instead of ADDED. Every upload declares application/octet-stream, so accepting
        // text and XML shows the declared part type alone does not decide.
        upload("configuration/machine", "machine.xml", "plain text".getBytes());
        assertEquals("plain text", new String(Files.readAllBytes(dest.toPath())));
        verify(listener).configFileChanged("configuration/machine", "machine.xml", ConfigFileChangeType.REPLACED);
    }

    @Test
    public void uploadRefusesOtherContentAndEmptyFiles() throws Exception {
        // Content with zero and 0xff bytes is refused with a content-type message; the refused
        // name still comes back in FileName.
        JsonNode r = upload("configuration/pfa", "blob.xml", new byte[] { 0, 1, 2, 3, (byte) 0xff, 0 });
        assertEquals("blob.xml", r.get("FileName").getTextValue());
        assertEquals("Cannot upload blob.xml: its content type application/octet-stream is not a text or XML type.", r.get("Error").getTextValue());
        // An empty file gets its own message, and across both refusals nothing is stored and the
        // listener is never called.
        r = upload("configuration/pfa", "empty.cfg", new byte[0]);
        assertEquals("empty.cfg", r.get("FileName").getTextValue());
        assertEquals("Cannot upload an empty file.", r.get("Error").getTextValue());
        assertFalse(new File(home.getRoot(), "configuration/pfa/blob.xml").exists());
        verifyNoInteractions(listener);
    }

    /**
     * Writes a file under the root and creates any missing parent folders first; the result of
     * mkdirs is ignored because the folder may already exist.
     */
    private File file(String folder, String name, String content) throws Exception {
        File f = new File(home.getRoot(), folder + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /**
     * Returns whatever RuntimeException the call throws, cast to the expected type. An exception
     * of another type fails with ClassCastException, and no exception fails with AssertionError,
     * which is thrown outside the try.
     */
    private static <T extends RuntimeException> T refusal(Class<T> type, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return type.cast(e);
        }
        throw new AssertionError("not refused");
    }

    /**
     * Stubs every dispatch that has a null second argument. It appends reason to the StringBuffer,
     * optionally blocks on the latch for up to five seconds, and then returns status. A later call
     * to answer replaces the earlier stub.
     */
    private void answer(CommandStatus status, String reason, CountDownLatch hold) {
        when(dispatcher.dispatchCommand(anyString(), isNull(), any(StringBuffer.class))).thenAnswer(i -> {
            ((StringBuffer) i.getArgument(2)).append(reason);
            if (hold != null) {
                hold.await(5, TimeUnit.SECONDS);
            }
            return status;
        });
    }

    @Test
    public void listsFoldersAndFiles() throws Exception {
        // Folders come back in the cloud client's order.
        assertEquals(Arrays.asList("configuration/machine", "configuration/pfa"), rpc.listFolders());
        File f = file("configuration/machine", "machine.xml", "<machine/>");
        // Sets a fixed modification time so the reported timestamp can be compared exactly.
        f.setLastModified(1500000000000L);
        // A subfolder is not a file, so exactly one entry is expected.
        new File(f.getParentFile(), "sub").mkdir();
        List<FileInfo> files = rpc.listFiles("configuration/machine");
        assertEquals(1, files.size());
        assertEquals("machine.xml", files.get(0).getFileName());
        // Ten bytes is the length of "<machine/>".
        assertEquals(10, files.get(0).getBytes());
        assertEquals(1500000000000L, files.get(0).getTimestamp());
        assertTrue(rpc.listFiles("configuration/pfa").isEmpty());
    }

    @Test
    public void listFilesRefusesOtherFoldersAndBadNames() {
        assertEquals("Cannot list files: configuration/install is not a configuration folder.",
            refusal(TechConsoleException.class, () -> rpc.listFiles("configuration/install")).getMessage());
        // A path that climbs out with .. is refused with a FileConfigException that carries the
        // name exactly as given.
        assertEquals("configuration/../..", refusal(FileConfigException.class, () -> rpc.listFiles("configuration/../..")).getFileName());
    }

    @Test
    public void deleteFileRemovesAndTellsListeners() throws Exception {
        File f = file("configuration/pfa", "pfa.cfg", "a=1");
        // The deleted file's info is returned, and the listener hears DELETED.
        assertEquals("pfa.cfg", rpc.deleteFile("pfa.cfg", "configuration/pfa").getFileName());
        assertFalse(f.exists());
        verify(listener).configFileChanged("configuration/pfa", "pfa.cfg", ConfigFileChangeType.DELETED);
        // A second delete of the same file is refused with "no such file" and triggers no further
        // listener call.
        FileConfigException e = refusal(FileConfigException.class, () -> rpc.deleteFile("pfa.cfg", "configuration/pfa"));
        assertEquals("pfa.cfg", e.getFileName());
        assertEquals("Cannot delete pfa.cfg: no such file.", e.getMessage());
        verifyNoMoreInteractions(listener);
    }

    @Test
    public void switchesConsoleAndReportsMbsa() {
        when(techconsole.isConsoleEnabled()).thenReturn(true);
        when(techconsole.isMbsaActive()).thenReturn(true);
        // The flag is inverted: an enabled console reads back as not disabled.
        assertFalse(rpc.getWebconsoleDisabled());
        assertTrue(rpc.setWebconsoleDisabled(true));
        verify(techconsole).disableConsole(false);
        when(techconsole.isConsoleEnabled()).thenReturn(false);
        assertTrue(rpc.getWebconsoleDisabled());
        assertTrue(rpc.setWebconsoleDisabled(false));
        verify(techconsole).enableConsole(false);
        assertTrue(rpc.getMbsaStatus());
    }

    @Test
    public void restartDispatchesRestart() throws Exception {
        answer(CommandStatus.SUCCESS, "", null);
        assertTrue(rpc.restartContainer());
        // The command payload names the Machine handler and carries "restart" with escaped quotes,
        // meaning it sits inside a string nested in the JSON.
        verify(dispatcher).dispatchCommand(argThat(j -> j.contains("\"CommandHandlerType\":\"Machine\"") && j.contains("\\\"restart\\\"")),
            isNull(), any(StringBuffer.class));
        answer(CommandStatus.FAILURE, "no watchdog", null);
        // On FAILURE the exception message is exactly the text the dispatcher appended to the
        // buffer.
        assertEquals("no watchdog", refusal(TechConsoleException.class, rpc::restartContainer).getMessage());
    }

    @Test
    public void pushGivesSuccessOrRedirect() {
        answer(CommandStatus.SUCCESS, "", null);
        // On SUCCESS the message names the cloud URL, and the dispatched command contains
        // uploadconfig.
        assertEquals("The configuration folders were sent to http://cloud/up.", rpc.pushConfigFolders());
        verify(dispatcher).dispatchCommand(contains("uploadconfig"), isNull(), any(StringBuffer.class));
        IConfigurationsReadyCallback cb = mock(IConfigurationsReadyCallback.class);
        when(cb.pushConfigRedirect()).thenReturn("/system/console/approve");
        mgr.setConfigReadyCallback(cb);
        // With a callback set, the push returns the callback's redirect path instead of a
        // sentence.
        assertEquals("/system/console/approve", rpc.pushConfigFolders());
    }

    @Test
    public void secondPushWhileOneRunsIsRefused() throws Exception {
        // DELIVERED is held on the latch, so the first push stays inside dispatch until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        answer(CommandStatus.DELIVERED, "", hold);
        ExecutorService ex = Executors.newSingleThreadExecutor();
        Future<String> first = ex.submit(rpc::pushConfigFolders);
        // Waits until the worker thread has really reached dispatch; without this the second push
        // could run before the first started and be accepted.
        verify(dispatcher, timeout(5000)).dispatchCommand(anyString(), isNull(), any(StringBuffer.class));
        assertTrue(refusal(TechConsoleException.class, rpc::pushConfigFolders).getMessage().startsWith("A push of the configuration folders is already running"));
        hold.countDown();
        // A DELIVERED result gives the "being sent" wording rather than the success wording.
        assertEquals("The configuration folders are being sent.", first.get(5, TimeUnit.SECONDS));
        ex.shutdown();
    }

    @Test
    public void pushFailures() {
        answer(CommandStatus.FAILURE, "cloud refused", null);
        assertEquals("Pushing the configuration folders failed: cloud refused", refusal(TechConsoleException.class, rpc::pushConfigFolders).getMessage());
        when(cloud.getPredixCloudServiceUrl()).thenReturn(null);
        // getExtraUploadServiceUrl is unstubbed here, so the mock returns null and neither target
        // is configured.
        assertEquals("No cloud or additional upload URL is configured.", refusal(TechConsoleException.class, rpc::pushConfigFolders).getMessage());
        when(cloud.getFolders()).thenReturn(Collections.emptyList());
        // The cloud URL is still null, yet the folders message wins: an empty folder list is
        // reported ahead of missing URLs.
        assertEquals("There are no configuration folders to push.", refusal(TechConsoleException.class, rpc::pushConfigFolders).getMessage());
    }
}
