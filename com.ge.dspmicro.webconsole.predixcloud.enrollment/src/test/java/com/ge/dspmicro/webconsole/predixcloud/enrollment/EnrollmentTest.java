/*
 * Drives AuthCodeServer and EnrollPlugin end to end against an in-process HTTP server that plays
 * the UAA token endpoint, with the identity service mocked. The endpoint records each request's
 * Authorization header and form body. It answers 401 for code=refused and holds code=slow on a
 * latch so a second authcode can arrive mid-exchange; every other code gets a bearer token. Tests
 * first call updateClientCredentials to set the device and endpoints, then call handleAuthcode and
 * read the outcome from the redirect sent on the mocked response.
 */
package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.useradmin.Authorization;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.httpclient.impl.HttpClientImpl;
import com.sun.net.httpserver.HttpServer;

/**
 * The enroll page and AuthCodeServer against a local UAA token endpoint; the identity service is a mock.
 */
public class EnrollmentTest {

    /**
     * The server is given this redirect URI, and it must appear URL-encoded in authorize URLs and
     * token requests. Its host and port match those in loggedIn().
     */
    private static final String REDIRECT = "https://gw:8443/authcode";

    private HttpServer uaa;
    private String uaaUrl;
    /**
     * Synchronized because the HTTP server's handler threads add to this list while the test
     * thread reads it.
     */
    private final List<String> tokenRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * slowEntered tells the test that the slow exchange is inside the token endpoint. slowRelease
     * holds it there until the test, or tearDown, lets it go.
     */
    private final CountDownLatch slowEntered = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final IClientIdentity identity = mock(IClientIdentity.class);
    /**
     * One server per test, so its in-progress state never carries over between tests.
     */
    private final AuthCodeServer server = new AuthCodeServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        this.uaa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.uaa.createContext("/uaa/oauth/token", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The header and body are joined into one string, so a single assertion can check both
            // the Basic credentials and the form.
            this.tokenRequests.add(ex.getRequestHeaders().getFirst("Authorization") + " " + body);
            if (body.contains("code=slow")) {
                this.slowEntered.countDown();
                try {
                    // The wait is bounded at 10 seconds, so a failing test cannot leave the
                    // handler blocked forever.
                    this.slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean refused = body.contains("code=refused");
            // A refused code gets 401 with an error body; anything else gets 200 with token tok-1,
            // the token that enroll is later expected to receive.
            byte[] out = (refused ? "{\"error\":\"invalid_grant\"}" : "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(refused ? 401 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        // A cached pool lets the blocked slow request and later requests be served at the same
        // time. Without an executor, all exchanges would run on the single thread that start
        // creates.
        this.uaa.setExecutor(Executors.newCachedThreadPool());
        this.uaa.start();
        // The credentials point the server at this base URL, and the token handler sits under it
        // at /oauth/token.
        this.uaaUrl = "http://127.0.0.1:" + this.uaa.getAddress().getPort() + "/uaa";

        // wired as SCR wires it
        this.server.setHttpClient(new HttpClientImpl(HttpClients.createDefault()));
        this.server.setIdentityService(this.identity);
        this.server.activate(mock(ComponentContext.class));
        // The redirect URL is set after activation, the same way the first test shows EnrollPlugin
        // passing it on during a render.
        this.server.setRedirectUrl(REDIRECT);
    }

    @After
    public void tearDown() {
        // Releases a still-blocked slow request so its handler thread can finish before the server
        // stops.
        this.slowRelease.countDown();
        // stop(0) closes at once without waiting for open exchanges.
        this.uaa.stop(0);
    }

    @Test
    public void enrollPageRendersUrlsRedirectAndEscapedStatus() throws Exception {
        // The identity returns the authorize URL; the test expects uaaUri to be that URL without
        // its /oauth/authorize suffix, which is the base uaaUrl.
        when(this.identity.getAuthorizeUrl()).thenReturn(new URL(this.uaaUrl + "/oauth/authorize"));
        when(this.identity.getEnrollUrl()).thenReturn(new URL("https://enroll.example/api"));
        IAuthCodeServer authServer = mock(IAuthCodeServer.class);
        EnrollPlugin plugin = new EnrollPlugin();
        plugin.setAuthCodeServer(authServer);
        plugin.setIdentityService(this.identity);
        ComponentContext ctx = mock(ComponentContext.class);
        when(ctx.getBundleContext()).thenReturn(mock(BundleContext.class));
        plugin.activate(ctx);

        DefaultVariableResolver resolver = new DefaultVariableResolver();
        HttpServletRequest req = mock(HttpServletRequest.class);
        // The plugin writes its page variables into this resolver, and the test reads them back
        // with get after rendering.
        when(req.getAttribute("felix.webconsole.variable.resolver")).thenReturn(resolver);
        // Server name and port build the redirect URI that the plugin renders and passes to
        // setRedirectUrl.
        when(req.getServerName()).thenReturn("gw");
        when(req.getServerPort()).thenReturn(8443);
        when(req.getParameter("success")).thenReturn("false");
        // Markup and an ampersand in the message must come out HTML-escaped in statusMessage.
        when(req.getParameter("message")).thenReturn("<b>refused</b> & more");
        StringWriter out = new StringWriter();
        HttpServletResponse resp = mock(HttpServletResponse.class);
        when(resp.getWriter()).thenReturn(new PrintWriter(out));

        plugin.renderContent(req, resp);

        assertEquals(this.uaaUrl, resolver.get("uaaUri"));
        assertEquals("https://enroll.example/api", resolver.get("enrollUri"));
        assertEquals(REDIRECT, resolver.get("redirectUri"));
        verify(authServer).setRedirectUrl(REDIRECT);
        // success=false selects the error style class, and the message's angle brackets and
        // ampersand become entities.
        assertEquals("<p class=\"statline ui-state-error\">&lt;b&gt;refused&lt;/b&gt; &amp; more</p>", resolver.get("statusMessage"));
        // The written template keeps the placeholder for the resolver to fill, and its script
        // calls updateClientCredentials.
        assertTrue(out.toString().contains("${statusMessage}"));
        assertTrue(out.toString().contains("updateClientCredentials"));

        when(req.getParameter("success")).thenReturn("true");
        when(req.getParameter("message")).thenReturn("Enrollment complete.");
        plugin.renderContent(req, resp);
        // success=true selects the highlight class, and plain text passes through unchanged.
        assertEquals("<p class=\"statline ui-state-highlight\">Enrollment complete.</p>", resolver.get("statusMessage"));

        // with neither optional service bound the page still renders, with empty URLs
        plugin.unsetAuthCodeServer(authServer);
        plugin.unsetIdentityService(this.identity);
        plugin.renderContent(req, resp);
        assertEquals("", resolver.get("uaaUri"));
        assertEquals("", resolver.get("enrollUri"));
    }

    @Test
    public void credentialsWithDeviceIdGiveAuthorizeUrl() {
        // Device id Edge-01 is lowercased into client id PM_CLIENT-edge-01-ENROLL, and the
        // redirect URI is URL-encoded into the authorize URL.
        String url = this.server.updateClientCredentials(creds("Edge-01", null), loggedIn(), mock(HttpServletResponse.class));
        assertEquals(this.uaaUrl + "/oauth/authorize?client_id=PM_CLIENT-edge-01-ENROLL&response_type=code"
                + "&redirect_uri=https%3A%2F%2Fgw%3A8443%2Fauthcode", url);
    }

    @Test
    public void credentialsWithNetworkInterfaceGiveAuthorizeUrlWithItsMac() {
        Set<String> names = this.server.handleAddresses(loggedIn(), mock(HttpServletResponse.class));
        // Skipped rather than failed on hosts that have no interface with a MAC address.
        Assume.assumeFalse("no network interface with a MAC here", names.isEmpty());
        String name = names.iterator().next();
        // Names have the form "name mac/address", so the MAC is the second word up to the slash.
        String mac = name.split(" ")[1].split("/")[0];
        // With an empty device id and a chosen interface, the client id is built from that
        // interface's MAC.
        String url = this.server.updateClientCredentials(creds("", name), loggedIn(), mock(HttpServletResponse.class));
        assertTrue(url, url.contains("client_id=PM_CLIENT-" + mac + "-ENROLL&response_type=code&redirect_uri="));
    }

    @Test
    public void malformedCredentialsAreRefusedWith400() throws Exception {
        // Each case must answer 400 with the localized text for its key. A device id containing
        // "!" fails the format check, a null device id with no interface is an invalid update, and
        // each unparseable endpoint fails under its own key.
        assertRefused(creds("a!", null), "AuthCodeServer.invalid_device_id_format");
        assertRefused(creds(null, null), "AuthCodeServer.invalid_credential_update");
        ClientCredentials badEnroll = creds("edge-01", null);
        badEnroll.setEnrollmentEndpoint("not a url");
        assertRefused(badEnroll, "AuthCodeServer.invalid_enrollment_url");
        ClientCredentials badUaa = creds("edge-01", null);
        // The space in the host makes this endpoint invalid.
        badUaa.setUaaEndpoint("http://uaa host");
        assertRefused(badUaa, "AuthCodeServer.invalid_uaa_url");
    }

    @Test
    public void callerWithoutLoginIsRefused() throws Exception {
        // This request has no authorization attribute, so it counts as not logged in.
        HttpServletRequest anonymous = mock(HttpServletRequest.class);
        HttpServletResponse resp = mock(HttpServletResponse.class);
        String answer = this.server.updateClientCredentials(creds("edge-01", null), anonymous, resp);
        assertEquals(EnrollPluginResources.getInstance().getString("AuthCodeServer.unauthorized"), answer);
        // A refused credential update both sends 401 and returns the localized text.
        verify(resp).sendError(401);
        try {
            // handleAuthcode reports the same refusal differently, by throwing
            // WebApplicationException with status 401.
            this.server.handleAuthcode(anonymous, mock(HttpServletResponse.class), "code-1");
            fail("an authcode without login went through");
        } catch (WebApplicationException e) {
            assertEquals(401, e.getResponse().getStatus());
        }
        // No token request was made, so the login check runs before any call to the token
        // endpoint.
        assertTrue(this.tokenRequests.isEmpty());
    }

    @Test
    public void authcodeExchangesTokenAndEnrolls() throws Exception {
        // the free-form id is enrolled, as it names the client, even beside a chosen interface
        Set<String> names = this.server.handleAddresses(loggedIn(), mock(HttpServletResponse.class));
        // null when no interface has a MAC, which leaves only the device id.
        String ifc = names.isEmpty() ? null : names.iterator().next();
        this.server.updateClientCredentials(creds("edge-01", ifc), loggedIn(), mock(HttpServletResponse.class));
        HttpServletResponse resp = mock(HttpServletResponse.class);
        this.server.handleAuthcode(loggedIn(), resp, "code-1");

        // The Basic credentials are the client id and the activation code with the surrounding
        // spaces that creds() sets trimmed away.
        String basic = Base64.getEncoder().encodeToString("PM_CLIENT-edge-01-ENROLL:secret-1".getBytes(StandardCharsets.UTF_8));
        // The form carries grant type, code, encoded redirect URI and client id, in this order.
        assertEquals("Basic " + basic + " grant_type=authorization_code&code=code-1&redirect_uri=https%3A%2F%2Fgw%3A8443%2Fauthcode"
                + "&client_id=PM_CLIENT-edge-01-ENROLL", this.tokenRequests.get(0));
        // enroll receives the endpoint's token, the device id as its only attribute, the UAA base
        // URI, and the enrollment URL from the credentials.
        verify(this.identity).enroll("tok-1", Collections.singletonMap("deviceId", "edge-01"), new URI(this.uaaUrl),
                new URL("http://127.0.0.1:1/enroll"));
        // Success redirects to the console's enroll page on the request's host and port with
        // success=true. redirect() decodes the query before comparison.
        assertEquals("https://gw:8443/system/console/enroll?success=true&message=Enrollment complete.", redirect(resp));
    }

    @Test
    public void refusedTokenOrEnrollmentRedirectsWithReason() throws Exception {
        this.server.updateClientCredentials(creds("edge-01", null), loggedIn(), mock(HttpServletResponse.class));
        HttpServletResponse resp = mock(HttpServletResponse.class);
        this.server.handleAuthcode(loggedIn(), resp, "refused");
        // A 401 from the token endpoint ends the flow before enroll, and the redirect carries a
        // fixed reason.
        assertEquals("https://gw:8443/system/console/enroll?success=false&message=Could not get token for this client", redirect(resp));
        verify(this.identity, never()).enroll(any(), any(), any(), any());

        // When enroll throws, the exception's message becomes the redirect's message.
        doThrow(new PredixCloudIdentityException("enrollment refused: 403")).when(this.identity).enroll(any(), any(), any(), any());
        resp = mock(HttpServletResponse.class);
        this.server.handleAuthcode(loggedIn(), resp, "code-2");
        assertEquals("https://gw:8443/system/console/enroll?success=false&message=enrollment refused: 403", redirect(resp));
    }

    @Test
    public void secondAuthcodeWhileOneRunsIsInProgress() throws Exception {
        this.server.updateClientCredentials(creds("edge-01", null), loggedIn(), mock(HttpServletResponse.class));
        // The slow exchange runs on its own thread and blocks in the token endpoint until
        // slowRelease opens.
        Thread first = new Thread(() -> this.server.handleAuthcode(loggedIn(), mock(HttpServletResponse.class), "slow"));
        first.start();
        // The test proceeds only once the first exchange is inside its token request.
        assertTrue(this.slowEntered.await(10, TimeUnit.SECONDS));

        // While the first exchange is blocked, the status reports IN_PROGRESS.
        assertEquals(EnrollmentStatus.Status.IN_PROGRESS, this.server.enrollmentStatus(loggedIn(), null).getStatus());
        HttpServletResponse resp = mock(HttpServletResponse.class);
        // The second authcode is turned away at once. The in-progress text is both returned and
        // sent as the redirect message.
        String answer = this.server.handleAuthcode(loggedIn(), resp, "code-2");
        assertEquals(EnrollPluginResources.getInstance().getString("AuthCodeServer.enrollment_in_progress"), answer);
        assertEquals("https://gw:8443/system/console/enroll?success=false&message=" + answer, redirect(resp));
        // Only the slow request reached the token endpoint, so the second authcode never started
        // an exchange.
        assertEquals(1, this.tokenRequests.size());

        this.slowRelease.countDown();
        first.join(10000);
        // Once released, the first exchange still finishes and enrolls with its token.
        verify(this.identity).enroll(eq("tok-1"), any(), any(), any());
    }

    @Test
    public void statusFollowsEnrollment() {
        // The mocked isEnrolled returns false by default, and no exchange runs, so the status is
        // NOT_STARTED.
        assertEquals(EnrollmentStatus.Status.NOT_STARTED, this.server.enrollmentStatus(loggedIn(), null).getStatus());
        when(this.identity.isEnrolled()).thenReturn(true);
        when(this.identity.getDeviceId()).thenReturn("edge-01");
        EnrollmentStatus status = this.server.enrollmentStatus(loggedIn(), null);
        assertEquals(EnrollmentStatus.Status.ENROLLED, status.getStatus());
        // The enrolled message must name the device id.
        assertTrue(status.getMessage(), status.getMessage().contains("edge-01"));
    }

    @Test
    public void addressesListInterfacesWithMacAndAddress() throws Exception {
        Set<String> names = this.server.handleAddresses(loggedIn(), mock(HttpServletResponse.class));
        int withMac = 0;
        // Counts the interfaces that have a hardware address; the server is expected to list
        // exactly one name for each of them.
        for (java.net.NetworkInterface ifc : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            if (ifc.getHardwareAddress() != null) {
                withMac++;
            }
        }
        assertEquals(withMac, names.size());
        for (String name : names) {
            // Each name is a word without spaces, a space, hyphen-separated lowercase hex bytes,
            // then optionally a slash and an address.
            assertTrue(name, name.matches("\\S+ [0-9a-f]{2}(-[0-9a-f]{2})*(/.+)?"));
        }
    }

    private void assertRefused(ClientCredentials creds, String key) throws IOException {
        HttpServletResponse resp = mock(HttpServletResponse.class);
        String message = EnrollPluginResources.getInstance().getString(key);
        // Fails if the lookup returned the key itself, so each case compares against real message
        // text.
        assertNotEquals(key, message);
        assertEquals(message, this.server.updateClientCredentials(creds, loggedIn(), resp));
        verify(resp).sendError(400, message);
    }

    /**
     * Points the server at the local token endpoint and at an enrollment URL on port 1. enroll is
     * mocked, so nothing contacts that port. The spaces around the activation code must be
     * trimmed, as the Basic header check shows.
     */
    private ClientCredentials creds(String deviceId, String networkInterface) {
        ClientCredentials creds = new ClientCredentials();
        creds.setUaaEndpoint(this.uaaUrl);
        creds.setEnrollmentEndpoint("http://127.0.0.1:1/enroll");
        creds.setActivationCode(" secret-1 ");
        creds.setDeviceId(deviceId);
        creds.setNetworkInterface(networkInterface);
        return creds;
    }

    /**
     * A request counts as logged in when it carries a user-admin Authorization attribute. Its
     * scheme, host and port feed the redirects the server builds.
     */
    private static HttpServletRequest loggedIn() {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getAttribute("org.osgi.service.useradmin.authorization")).thenReturn(mock(Authorization.class));
        when(req.getScheme()).thenReturn("https");
        when(req.getServerName()).thenReturn("gw");
        when(req.getServerPort()).thenReturn(8443);
        return req;
    }

    /**
     * Captures the single sendRedirect call and URL-decodes it, so assertions can compare plain
     * text such as "Enrollment complete." with its space.
     */
    private static String redirect(HttpServletResponse resp) throws IOException {
        ArgumentCaptor<String> location = ArgumentCaptor.forClass(String.class);
        verify(resp).sendRedirect(location.capture());
        return URLDecoder.decode(location.getValue(), StandardCharsets.UTF_8);
    }
}
