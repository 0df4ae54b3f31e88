/*
 * Drives the tech-console component against mocked configuration admin, command dispatcher and
 * client identity, with a Timer instance and a real SecurityUtilsImpl wired in setUp. The mocked
 * Configuration writes each update back into the shared props table, and the mocked component
 * context serves that same table. A test can therefore read what the component last stored, and
 * the component's own modified path sees it too. Dispatched commands are captured and decoded to
 * check polling times and restarts.
 */
package com.ge.dspmicro.device.impl.techconsole;

import static com.ge.dspmicro.device.impl.techconsole.TechconsoleImpl.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.device.api.clientidentity.*;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.security.admin.impl.SecurityUtilsImpl;
import com.zalnoren.util.timer.Timer;

import java.util.*;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.*;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.*;
import org.osgi.service.cm.*;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

public class TechconsoleImplTest {

    private ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
    private Configuration configuration = mock(Configuration.class);
    private ICommandDispatcher dispatcher = mock(ICommandDispatcher.class);
    private IClientIdentity identity = mock(IClientIdentity.class);
    private Bundle bundle = mock(Bundle.class), webconsole = mock(Bundle.class);
    private ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
    private Hashtable<String, Object> props = new Hashtable<>();
    /**
     * Overriding getThisBundle hands the component the mocked bundle, whose context is the
     * deep-stubbed bundle context set up below.
     */
    private TechconsoleImpl console = new TechconsoleImpl() {
        @Override
        Bundle getThisBundle() {
            return bundle;
        }
    };

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        // Values are strings, as a configuration file gives them; an autodisable time of 1 keeps
        // the timer test well inside its 5 s verify timeout.
        props.put(KEY_CONSOLE_ENABLED, "false");
        props.put(KEY_CONSOLE_AUTODISABLE, "true");
        props.put(KEY_CONSOLE_AUTODISABLE_TIME, "1");
        props.put(KEY_CONSOLE_ENABLED_POLLING_TIME, "30");
        props.put(KEY_CONSOLE_DISABLED_POLLING_TIME, "300");
        when(configAdmin.getConfiguration(anyString())).thenReturn(configuration);
        when(configAdmin.getConfiguration(anyString(), any())).thenReturn(configuration);
        // Each read returns a copy, so the component can change props only through update.
        when(configuration.getProperties()).thenAnswer(i -> new Hashtable<>(props));
        doAnswer(i -> { // the component's modified call comes later, from another thread
            // Replacing the field, not mutating it, is enough because the context stub below reads
            // the field at call time.
            props = new Hashtable<>((Hashtable<String, Object>) i.getArgument(0));
            return null;
        }).when(configuration).update(any());
        when(ctx.getProperties()).thenAnswer(i -> props);
        // With deep stubs the same BundleContext mock comes back each time, so stubbing it here
        // also stubs what the component gets.
        BundleContext bc = ctx.getBundleContext();
        // The first test verifies that activate binds the configuration to this location.
        when(bc.getBundle().getLocation()).thenReturn("file:bundle/com.ge.dspmicro.jar");
        when(bundle.getBundleContext()).thenReturn(bc);
        // A single installed bundle with the web console's symbolic name, so the disable path can
        // be checked to stop it.
        when(bc.getBundles()).thenReturn(new Bundle[] { webconsole });
        when(webconsole.getSymbolicName()).thenReturn("org.apache.felix.webconsole");
        // A real SecurityUtilsImpl on the same configAdmin mock, so its configuration work lands
        // on the mocked Configuration.
        SecurityUtilsImpl securityUtils = new SecurityUtilsImpl();
        securityUtils.setConfigAdmin(configAdmin);
        console.setSecurityUtils(securityUtils);
        console.setClientIdentity(identity);
        console.setTimerService(new Timer());
        console.setConfigAdmin(configAdmin);
        console.setCommandDispatcherService(dispatcher);
    }

    /** The n-th dispatched command's own map. */
    private static Map<?, ?> command(ArgumentCaptor<String> sent, int n) throws Exception {
        // Each dispatched command is a JSON envelope whose Command field holds a second JSON
        // string, so it is parsed twice.
        Map<?, ?> outer = new ObjectMapper().readValue(sent.getAllValues().get(n), Map.class);
        assertEquals("Machine", outer.get("CommandHandlerType"));
        return new ObjectMapper().readValue((String) outer.get("Command"), Map.class);
    }

    @Test
    public void enableThenEnrollmentStartsTimerThatDisablesConsole() throws Exception {
        console.activate(ctx);
        verify(configuration).setBundleLocation("file:bundle/com.ge.dspmicro.jar");
        assertFalse(console.isConsoleEnabled());
        console.enableConsole(false);
        // After the switch the stored value is a Boolean, not the string put in by setUp.
        assertEquals(true, props.get(KEY_CONSOLE_ENABLED));
        assertTrue(console.isConsoleEnabled());
        ArgumentCaptor<String> sent = ArgumentCaptor.forClass(String.class);
        // Exactly one dispatch so far: setpolling with the enabled polling time of 30 from setUp.
        verify(dispatcher).dispatchCommand(sent.capture());
        assertEquals("setpolling", command(sent, 0).get("Command"));
        assertEquals("30", command(sent, 0).get("PollingTime"));

        // not enrolled: no timer yet; once enrolled the timer (1 s) disables the console
        console.handleEvent(new Event(PredixIdentityEvents.ENROLLED_EVENT, new HashMap<String, Object>()));
        sent = ArgumentCaptor.forClass(String.class);
        // Three dispatches in all, the first setpolling, then one with the disabled polling time
        // of 300, then a restart; timeout waits up to 5 s for the timer thread.
        verify(dispatcher, timeout(5000).times(3)).dispatchCommand(sent.capture());
        assertEquals(false, props.get(KEY_CONSOLE_ENABLED));
        assertFalse(console.isConsoleEnabled());
        assertEquals("300", command(sent, 1).get("PollingTime"));
        assertEquals("restart", command(sent, 2).get("Command"));
        // Disabling also stops the web console bundle found among the bundle context's bundles.
        verify(webconsole).stop();
    }

    @Test
    public void switchWithoutDispatcherStillUpdatesTheConfiguration() {
        // With no dispatcher bound, enabling must not fail and still writes the property.
        console.unsetCommandDispatcherService(dispatcher);
        console.activate(ctx);
        console.enableConsole(false);
        assertEquals(true, props.get(KEY_CONSOLE_ENABLED));
        assertTrue(console.isConsoleEnabled());
    }

    @Test
    public void unenrolledEventRemovesTimerAndMbsaFollowsProperty() throws Exception {
        // Starts enabled and enrolled, so the unenrolled event is what must prevent the disabling
        // timer.
        props.put(KEY_CONSOLE_ENABLED, "true");
        when(identity.isEnrolled()).thenReturn(true);
        console.activate(ctx);
        console.handleEvent(new Event(PredixIdentityEvents.UNENROLLED_EVENT, new HashMap<String, Object>()));
        // Waits past the 1 s autodisable time, so a running timer would have dispatched by now.
        Thread.sleep(1500);
        verify(dispatcher, never()).dispatchCommand(anyString());
        assertTrue(console.isConsoleEnabled());

        // False while mbs.server.jar is unset and true once it is set; the property is cleared
        // again so later tests see it unset.
        assertFalse(console.isMbsaActive());
        System.setProperty("mbs.server.jar", "/opt/mbs/lib/mbsa.jar");
        assertTrue(console.isMbsaActive());
        System.clearProperty("mbs.server.jar");
    }
}
