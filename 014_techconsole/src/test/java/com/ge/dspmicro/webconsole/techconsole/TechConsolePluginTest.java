package com.ge.dspmicro.webconsole.techconsole;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.config.ConfigFileChangeType;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigFileChangedListener;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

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

/** The page's description and the upload action, through the plugin and a manager wired as SCR wires it. */
public class TechConsolePluginTest {
    @Rule public TemporaryFolder home = new TemporaryFolder();

    private final ICloudClient cloud = mock(ICloudClient.class);
    private final IConfigFileChangedListener listener = mock(IConfigFileChangedListener.class);
    private TechConsoleConfigManager mgr;
    private TechConsolePlugin plugin;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() {
        TechConsoleConfigManager.ROOT_FOLDER = home.getRoot().getPath();
        when(cloud.getFolders()).thenReturn(Arrays.asList("configuration/machine", "configuration/pfa"));
        mgr = new TechConsoleConfigManager();
        mgr.setCommandDispatcher(mock(ICommandDispatcher.class));
        mgr.addConfigFileChangedListener(listener);
        mgr.setCloudClient(cloud);
        mgr.setTechconsole(mock(ITechconsole.class));
        mgr.activate(mock(ComponentContext.class));
        Activator.techConsoleConfigMgrTracker = mock(ServiceTracker.class);
        when(Activator.techConsoleConfigMgrTracker.getService()).thenReturn(mgr);
        plugin = new TechConsolePlugin();
    }

    @After
    public void tearDown() {
        Activator.techConsoleConfigMgrTracker = null;
    }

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
        when(cloud.getPredixCloudServiceUrl()).thenReturn(cloudUrl == null ? null : new URL(cloudUrl));
        when(cloud.getExtraUploadServiceUrl()).thenReturn(extraUrl == null ? null : new URL(extraUrl));
        return render();
    }

    @Test
    public void pageDescribesTheUploadTargets() throws Exception {
        String push = "Push uploads the configuration folders. Upload target";
        assertEquals(push + ": http://cloud/up", describe("http://cloud/up", null));
        assertEquals(push + ": http://extra/up", describe(null, "http://extra/up"));
        assertEquals(push + "s: the cloud at http://cloud/up and the additional upload service at http://extra/up", describe("http://cloud/up", "http://extra/up"));
        assertEquals(push + ": No cloud or additional upload URL is configured.", describe(null, null));
    }

    @Test
    public void pageDescribesTheCallbackPush() throws Exception {
        mgr.setConfigReadyCallback(mock(IConfigurationsReadyCallback.class));
        String push = "Push hands the configuration folders to the configurations-ready callback. Upload target";
        assertEquals(push + ": http://cloud/up", describe("http://cloud/up", null));
        assertEquals(push + ": http://extra/up", describe(null, "http://extra/up"));
        assertEquals(push + "s: the additional upload service at http://extra/up and the cloud at http://cloud/up", describe("http://cloud/up", "http://extra/up"));
        assertEquals(push + ": No cloud or additional upload URL is configured.", describe(null, null));
    }

    @Test
    public void pageWithoutManagerSaysSo() throws Exception {
        when(Activator.techConsoleConfigMgrTracker.getService()).thenReturn(null);
        assertTrue(render().startsWith("The tech console service is not available"));
    }

    private JsonNode upload(String destDir, String fileName, byte[] content) throws Exception {
        String b = "tcBoundary42";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"destdir\"\r\n\r\n" + destDir + "\r\n"
            + "--" + b + "\r\nContent-Disposition: form-data; name=\"filesToUpload\"; filename=\"" + fileName + "\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
        Map<String, Object> attrs = new HashMap<>();
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn("POST");
        when(req.getContentType()).thenReturn("multipart/form-data; boundary=" + b);
        when(req.getContentLength()).thenReturn(body.size());
        when(req.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        });
        when(req.getAttribute(anyString())).thenAnswer(i -> attrs.get(i.getArgument(0)));
        doAnswer(i -> attrs.put(i.getArgument(0), i.getArgument(1))).when(req).setAttribute(anyString(), any());
        HttpServletResponse resp = mock(HttpServletResponse.class);
        StringWriter out = new StringWriter();
        when(resp.getWriter()).thenReturn(new PrintWriter(out));
        plugin.doPost(req, resp);
        verify(resp).setContentType("application/json");
        return new ObjectMapper().readTree(out.toString());
    }

    @Test
    public void uploadStoresTextAndXmlAndTellsListeners() throws Exception {
        File dest = new File(home.getRoot(), "configuration/machine/machine.xml");
        JsonNode r = upload("configuration/machine", "machine.xml", "<?xml version=\"1.0\"?><machine/>".getBytes());
        assertEquals("machine.xml", r.get("FileName").getTextValue());
        assertEquals(dest.length(), r.get("Bytes").getLongValue());
        assertNull(r.get("Error"));
        verify(listener).configFileChanged("configuration/machine", "machine.xml", ConfigFileChangeType.ADDED);

        upload("configuration/machine", "machine.xml", "plain text".getBytes());
        assertEquals("plain text", new String(Files.readAllBytes(dest.toPath())));
        verify(listener).configFileChanged("configuration/machine", "machine.xml", ConfigFileChangeType.REPLACED);
    }

    @Test
    public void uploadRefusesOtherContentAndEmptyFiles() throws Exception {
        JsonNode r = upload("configuration/pfa", "blob.xml", new byte[] { 0, 1, 2, 3, (byte) 0xff, 0 });
        assertEquals("blob.xml", r.get("FileName").getTextValue());
        assertEquals("Cannot upload blob.xml: its content type application/octet-stream is not a text or XML type.", r.get("Error").getTextValue());
        r = upload("configuration/pfa", "empty.cfg", new byte[0]);
        assertEquals("empty.cfg", r.get("FileName").getTextValue());
        assertEquals("Cannot upload an empty file.", r.get("Error").getTextValue());
        assertFalse(new File(home.getRoot(), "configuration/pfa/blob.xml").exists());
        verifyNoInteractions(listener);
    }

    @Test
    public void uploadRefusesForeignFolderAndBadName() throws Exception {
        JsonNode r = upload("configuration/other", "a.cfg", "x=1".getBytes());
        assertEquals("Cannot upload: configuration/other is not a configuration folder.", r.get("Error").getTextValue());
        r = upload("../../etc", "a.cfg", "x=1".getBytes());
        assertEquals("Invalid name: ../../etc", r.get("Error").getTextValue());
        verifyNoInteractions(listener);
    }
}
