/*
 * Drives MachineCommandHandler end to end through a real CommandDispatcher. Its OSGi services are
 * mocked, and the cloud, the additional upload URL and the log destination are all served by one
 * in-process HTTP server on a free loopback port. Class setup creates a temporary home directory,
 * points the predix.home.dir system property at it and seeds two configuration files. Each test
 * then starts with cleared request records and a handler wired by wire, and sends JSON commands
 * through dispatch. The static maps answer and received are shared between the server's handlers
 * and the tests: answer picks a status per path, and received keeps the last method and body per
 * path.
 */
package com.ge.dspmicro.commandhandler.machine.impl;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.device.commandframework.impl.CommandDispatcher;
import com.ge.dspmicro.httpclient.api.*;
import com.ge.dspmicro.httpclient.impl.HttpClientImpl;
import com.ge.dspmicro.httpclient.impl.PredixCloudHttpClientFactoryImpl;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.apache.http.impl.client.HttpClients;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.*;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.*;
import org.osgi.service.cm.*;
import org.osgi.service.component.ComponentContext;

/** Machine commands through the command dispatcher, with the cloud and the upload server on a local HTTP server. */
@SuppressWarnings("unchecked")
public class MachineCommandHandlerTest {

    /**
     * Temporary directory used as predix.home.dir; files placed under it by write are what the
     * handler zips or uploads as its log.
     */
    static Path home;
    static HttpServer server;
    /**
     * Last request per context path, stored as the method, a space and the body decoded as
     * ISO-8859-1 so every zip byte maps to one char; a later request to the same path replaces the
     * earlier one.
     */
    static Map<String, String> received = new HashMap<>();
    /**
     * Status each path answers with; a path missing from the map answers 200.
     */
    static Map<String, Integer> answer = new HashMap<>();

    MachineCommandHandler handler;
    CommandDispatcher dispatcher;
    ISecurityUtils securityUtils = mock(ISecurityUtils.class);
    IHttpClientFactory httpFactory = mock(IHttpClientFactory.class);
    ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
    ITechconsole techconsole = mock(ITechconsole.class);
    IClientIdentity identity = mock(IClientIdentity.class);
    IPredixCloudHttpClientFactory cloudFactory = mock(IPredixCloudHttpClientFactory.class);
    Bundle systemBundle = mock(Bundle.class);
    /**
     * Never cleared within a test, so text appended by every earlier command in that test is still
     * there when a later assertion reads it.
     */
    StringBuffer reason = new StringBuffer();

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("machinehome");
        System.setProperty("predix.home.dir", home.toString());
        // Port 0 lets the system pick a free port, which url reads back from getAddress; a backlog
        // of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context per path; the lambda captures path so each context records its requests
        // under its own key.
        for (String path : new String[] { "/cloud", "/extra", "/logs" }) {
            server.createContext(path, ex -> {
                received.put(path, ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                int status = answer.getOrDefault(path, 200);
                // A status of 400 or more returns a JSON message body, which
                // uploadconfigGivesTheServersMessage expects to find in the reason; any lower
                // status sends no body.
                byte[] body = status >= 400 ? "{\"message\":\"disk full\"}".getBytes() : new byte[0];
                // For sendResponseHeaders a length of -1 means no body, whereas 0 would mean a
                // chunked body of unknown length.
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        server.start();
        // Two files in two folders: setUp names only configuration/machine as a folder, yet the
        // first upload test expects the install file in the posted zip as well.
        write("configuration/machine/machine.xml", "<machine/>");
        write("configuration/install/install.txt", "installed");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static void write(String file, String text) throws IOException {
        // Paths are relative to home, and missing parent directories are created first so nested
        // paths work in a fresh temporary directory.
        Path p = home.resolve(file);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    static URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Before
    public void setUp() throws Exception {
        // The static maps outlive each test instance, so they are emptied before every test.
        received.clear();
        answer.clear();
        // the configurations here are Hashtables or null
        when(securityUtils.cloneConfigurationsProperties(any())).thenAnswer(inv -> inv.getArgument(0) == null
                ? new Hashtable<>() : new Hashtable<>((Map<String, Object>) inv.getArgument(0)));
        when(identity.getCloudUploadURL()).thenReturn(url("/cloud"));
        when(identity.isEnrolled()).thenReturn(true);
        when(identity.getDeviceId()).thenReturn("device-7");
        // thenAnswer gives each call a new client instead of one shared instance, which matters
        // because the handler releases a client through deleteHttpClient after use.
        when(cloudFactory.createPredixCloudHttpClient()).thenAnswer(inv -> new HttpClientImpl(HttpClients.createDefault()));
        when(httpFactory.createHttpClient()).thenAnswer(inv -> new HttpClientImpl(HttpClients.createDefault()));
        // Default wiring: additional URL /extra and the single folder configuration/machine; tests
        // that need other settings call wire again, which replaces both the handler and the
        // dispatcher.
        wire(url("/extra").toString(), "configuration/machine");
    }

    /** A new component as SCR makes it: references, then activate with its properties; then the dispatcher. */
    void wire(String extraUrl, String... folders) throws Exception {
        handler = new MachineCommandHandler();
        handler.setConfigAdmin(configAdmin);
        handler.setSecurityUtils(securityUtils);
        handler.setTechconsole(techconsole);
        handler.setIdentityService(identity);
        handler.setPredixCloudHttpClientFactory(cloudFactory);
        handler.setHttpClientFactory(httpFactory);
        Hashtable<String, Object> props = new Hashtable<>();
        // Folders go in as a String array; with no varargs the array is empty, which
        // uploadconfigWithoutFoldersOrUrlsFails relies on.
        props.put(MachineCommandHandler.KEY_FOLDERS, folders);
        props.put(MachineCommandHandler.KEY_ADDITIONAL_UPLOAD_URL, extraUrl);
        BundleContext bc = mock(BundleContext.class);
        when(bc.getBundle()).thenReturn(mock(Bundle.class));
        // Bundle 0 is the OSGi system bundle; the refresh and restart test verifies update and
        // stop on this mock.
        when(bc.getBundle(0)).thenReturn(systemBundle);
        ComponentContext ctx = mock(ComponentContext.class);
        when(ctx.getBundleContext()).thenReturn(bc);
        when(ctx.getProperties()).thenReturn(props);
        handler.activate(ctx);
        // A new dispatcher on every wire, so a handler from an earlier wire no longer receives
        // commands.
        dispatcher = new CommandDispatcher();
        dispatcher.addCommandHandler(handler);
    }

    /** The command as TechconsoleImpl and TechConsoleConfigManager build it. */
    CommandStatus dispatch(URL url, String name, String... pollingTime) throws Exception {
        // The command is encoded twice: this inner map is written as a JSON string, and that
        // string becomes the value of Command in the outer object next to CommandHandlerType
        // "Machine". For setpolling with "45" the outer value of Command is the text
        // {"Command":"setpolling","PollingTime":"45"}, with key order left to HashMap.
        Map<String, String> map = new HashMap<>();
        map.put("Command", name);
        // Only the first polling time is used, and with none the PollingTime key is left out.
        if (pollingTime.length > 0) {
            map.put("PollingTime", pollingTime[0]);
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> command = new HashMap<>();
        command.put("CommandHandlerType", "Machine");
        command.put("Command", mapper.writeValueAsString(map));
        return dispatcher.dispatchCommand(mapper.writeValueAsString(command), url, reason);
    }

    @Test
    public void uploadconfigPostsTheZipToTheCloudAndTheAdditionalUrl() throws Exception {
        // A 204 from /extra checks that a success status other than 200 is accepted.
        answer.put("/extra", 204);
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "uploadconfig"));
        String cloud = received.get("/cloud");
        assertTrue(cloud.startsWith("POST ") && cloud.contains("name=\"file\"; filename=\"configs.zip\""));
        assertTrue(cloud.contains("configuration/machine/machine.xml") && cloud.contains("configuration/install/install.txt"));
        // The cloud upload must not carry the device id, while the additional upload sends it as a
        // multipart field named deviceid.
        assertFalse(cloud.contains("device-7"));
        assertTrue(received.get("/extra").contains("name=\"deviceid\"") && received.get("/extra").contains("device-7"));
    }

    @Test
    public void uploadconfigBeforeEnrollmentPostsToTheAdditionalUrlAlone() throws Exception {
        // The real cloud factory, built on the mocked plain factory, replaces the mock; wire runs
        // again because the handler received the old factory the first time.
        when(identity.isEnrolled()).thenReturn(false);
        PredixCloudHttpClientFactoryImpl realCloudFactory = new PredixCloudHttpClientFactoryImpl();
        realCloudFactory.setHttpClientFactory(httpFactory);
        cloudFactory = realCloudFactory;
        wire(url("/extra").toString(), "configuration/machine");
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "uploadconfig"));
        assertTrue(received.get("/extra").contains("configuration/machine/machine.xml"));
        assertNull(received.get("/cloud"));
        // Before enrollment the handler is expected to report no cloud service URL.
        assertNull(handler.getPredixCloudServiceUrl());
        // once enrolled, the cloud gets it too
        when(identity.isEnrolled()).thenReturn(true);
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "uploadconfig"));
        assertTrue(received.get("/cloud").contains("configuration/machine/machine.xml"));
    }

    @Test
    public void uploadconfigGivesTheServersMessage() throws Exception {
        // A 500 triggers the message body, and the reason has to carry both the status and that
        // message.
        answer.put("/extra", 500);
        assertEquals(CommandStatus.FAILURE, dispatch(null, "uploadconfig"));
        // The reason is passed as the assertion message so a failing run shows what it held.
        assertTrue(reason.toString(), reason.toString().contains("500") && reason.toString().contains("disk full"));
    }

    @Test
    public void uploadconfigWithoutFoldersOrUrlsFails() throws Exception {
        // First case: enrolled with a cloud URL but no folders. Second case: not enrolled and an
        // empty additional URL, so there is nowhere to post. Both must fail without any request
        // reaching the server.
        wire(url("/extra").toString());
        assertEquals(CommandStatus.FAILURE, dispatch(null, "uploadconfig"));
        when(identity.isEnrolled()).thenReturn(false);
        wire("", "configuration/machine");
        assertEquals(CommandStatus.FAILURE, dispatch(null, "uploadconfig"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void uploadconfigHandsTheFoldersToTheCallback() throws Exception {
        IConfigurationsReadyCallback callback = mock(IConfigurationsReadyCallback.class);
        handler.setConfigReadyCallback(callback);
        // With a configurations-ready callback set, the command comes back DELIVERED instead of
        // SUCCESS, the callback gets the folder list, and nothing is posted.
        assertEquals(CommandStatus.DELIVERED, dispatch(null, "uploadconfig"));
        verify(callback).configurationsReady(new String[] { "configuration/machine" });
        assertTrue(received.isEmpty());
    }

    @Test
    public void getlogsPutsTheMachineLog() throws Exception {
        write("logs/machine/machine.log", "line one of the log");
        assertEquals(CommandStatus.SUCCESS, dispatch(url("/logs"), "getlogs"));
        assertTrue(received.get("/logs").startsWith("PUT ") && received.get("/logs").contains("line one of the log"));
        // The client taken from the cloud factory has to be handed back once the PUT is done.
        verify(cloudFactory).deleteHttpClient(any());
    }

    @Test
    public void getlogsFailsWithoutFileOrCloudClient() throws Exception {
        // Fails once with no log file and once with a log file but a factory that throws
        // ConfigurationException; in neither case may a request reach /logs.
        Files.deleteIfExists(home.resolve("logs/machine/machine.log"));
        assertEquals(CommandStatus.FAILURE, dispatch(url("/logs"), "getlogs"));
        write("logs/machine/machine.log", "log");
        when(cloudFactory.createPredixCloudHttpClient()).thenThrow(new ConfigurationException(null, "no client"));
        assertEquals(CommandStatus.FAILURE, dispatch(url("/logs"), "getlogs"));
        assertNull(received.get("/logs"));
    }

    @Test
    public void setpollingWritesTheAgentAndConsoleConfigurations() throws Exception {
        Configuration agent = mock(Configuration.class);
        Configuration console = mock(Configuration.class);
        when(configAdmin.getConfiguration(MachineCommandHandler.ALDERO_SERVICE_PID)).thenReturn(agent);
        when(configAdmin.getConfiguration(ITechconsole.SERVICE_PID)).thenReturn(console);
        when(techconsole.isConsoleEnabled()).thenReturn(true);
        // With the console reported enabled, the agent configuration gets the polling time as the
        // String "45" and the console configuration gets it as the Integer 45.
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "setpolling", "45"));
        // One captor serves both updates; getValue returns the latest capture, so each assertion
        // reads the update verified just before it.
        ArgumentCaptor<Dictionary<String, ?>> props = ArgumentCaptor.forClass(Dictionary.class);
        verify(agent).update(props.capture());
        assertEquals("45", props.getValue().get(MachineCommandHandler.KEY_ALDERO_POLLING_TIME));
        verify(console).update(props.capture());
        assertEquals(45, props.getValue().get(MachineCommandHandler.KEY_CONSOLE_ENABLED_POLLING_TIME));
    }

    @Test
    public void setpollingRejectsBadValues() throws Exception {
        // Zero and non-numeric text both fail, the reason quotes the rejected text, and
        // ConfigurationAdmin is never touched.
        assertEquals(CommandStatus.FAILURE, dispatch(null, "setpolling", "0"));
        assertEquals(CommandStatus.FAILURE, dispatch(null, "setpolling", "often"));
        assertTrue(reason.toString().contains("\"often\""));
        verifyNoInteractions(configAdmin);
    }

    @Test
    public void enablewebAndDisablewebSwitchTheConsole() throws Exception {
        // enableweb succeeds and enables the console only while MBSA is active. disableweb still
        // succeeds with an "already disabled" reason because the mock's isConsoleEnabled keeps its
        // default of false, and disableConsole is never called.
        when(techconsole.isMbsaActive()).thenReturn(true);
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "enableweb"));
        verify(techconsole).enableConsole(true);
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "disableweb"));
        assertTrue(reason.toString().contains("already disabled"));
        verify(techconsole, never()).disableConsole(anyBoolean());
        when(techconsole.isMbsaActive()).thenReturn(false);
        assertEquals(CommandStatus.FAILURE, dispatch(null, "enableweb"));
    }

    @Test
    public void httptunnelSetsEveryTunnelConfiguration() throws Exception {
        Configuration one = mock(Configuration.class);
        Configuration two = mock(Configuration.class);
        Hashtable<String, Object> fromFile = new Hashtable<>();
        // The first configuration holds the String "false" and the second already holds Boolean
        // true; only the first may be updated, and to Boolean TRUE.
        fromFile.put(MachineCommandHandler.HTTP_TUNNEL_ACTIVE_STATE_PROPERTY, "false");
        when(one.getProperties()).thenReturn(fromFile);
        when(two.getProperties()).thenReturn(new Hashtable<>(Map.of(MachineCommandHandler.HTTP_TUNNEL_ACTIVE_STATE_PROPERTY, true)));
        when(configAdmin.listConfigurations("(service.factoryPid=com.ge.dspmicro.httptunnel.client)")).thenReturn(new Configuration[] { one, two });
        assertEquals(CommandStatus.SUCCESS, dispatch(null, "enablehttptunnel"));
        verify(one).update(argThat(d -> Boolean.TRUE.equals(d.get(MachineCommandHandler.HTTP_TUNNEL_ACTIVE_STATE_PROPERTY))));
        verify(two, never()).update(any());
        // A null result, meaning no tunnel configurations exist, makes disablehttptunnel fail.
        when(configAdmin.listConfigurations(anyString())).thenReturn(null);
        assertEquals(CommandStatus.FAILURE, dispatch(null, "disablehttptunnel"));
    }

    @Test
    public void refreshUpdatesAndRestartStopsTheFramework() throws Exception {
        // refresh is DELIVERED before the system bundle is updated, so the verification waits up
        // to 5000 ms for the update to happen asynchronously.
        assertEquals(CommandStatus.DELIVERED, dispatch(null, "refresh"));
        verify(systemBundle, timeout(5000)).update();
        // restart fails while MBSA is inactive (the mock's default false), is DELIVERED once it is
        // active, and then stops the system bundle.
        assertEquals(CommandStatus.FAILURE, dispatch(null, "restart"));
        when(techconsole.isMbsaActive()).thenReturn(true);
        assertEquals(CommandStatus.DELIVERED, dispatch(null, "restart"));
        verify(systemBundle, timeout(5000)).stop();
    }

    @Test
    public void otherCommandsAreNotSupported() throws Exception {
        // An unknown command name under the Machine handler gives NOTSUPPORTED.
        assertEquals(CommandStatus.NOTSUPPORTED, dispatch(null, "format"));
    }
}
