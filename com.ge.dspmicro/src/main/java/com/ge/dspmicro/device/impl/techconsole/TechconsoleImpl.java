/*
 * Runs the tech console on/off switch as an OSGi component that exists only once its configuration
 * does, and listens to the client identity enrollment events. The enabled flag comes from the
 * configuration on activate and on modify; enabling or disabling writes a new value back through
 * ConfigurationAdmin, which in turn calls modified and reloads it. While the device is enrolled
 * and the console is enabled, a timer listener is armed that later calls disableConsole(true).
 * Each state change also sends a Machine setpolling command, and may send a restart command,
 * through the optional command dispatcher.
 */
package com.ge.dspmicro.device.impl.techconsole;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.DeviceResources;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixIdentityEvents;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is used to determine if the web console (normally installed for development purposes) is enabled. If
 * disabled the service can be enabled by calling the {@link #enableConsole(boolean)} method. After a period of <i>config time
 * period</i> the console will be disabled again.
 */
@Component(name = TechconsoleImpl.SERVICE_PID, provide = { ITechconsole.class, EventHandler.class }, designate = TechconsoleImpl.Config.class, configurationPolicy = ConfigurationPolicy.require, properties = "event.topics="
        + PredixIdentityEvents.ENROLL_TOPIC + "*")
public class TechconsoleImpl implements ITechconsole, TimerListener, EventHandler {
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * OSGi configuration key for the console enabled flag.
     */
    public static final String KEY_CONSOLE_ENABLED = ITechconsole.SERVICE_PID + ".console.enabled";

    /**
     * OSGi configuration key for the console auto-disable flag.
     */
    public static final String KEY_CONSOLE_AUTODISABLE = ITechconsole.SERVICE_PID + ".console.autodisable";

    /**
     * OSGi configuration key for the console auto-disable time, in seconds.
     */
    public static final String KEY_CONSOLE_AUTODISABLE_TIME = ITechconsole.SERVICE_PID + ".console.autodisable.time";
    // Read through Config.consoleEnabledPollingTime; enableConsole sends this value in the
    // setpolling command.
    public static final String KEY_CONSOLE_ENABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.aldero.polling.techconsole.enabled";
    // Read through Config.consoleDisabledPollingTime; disableConsole sends this value in the
    // setpolling command.
    public static final String KEY_CONSOLE_DISABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.aldero.polling.techconsole.disabled";

    /**
     * Application logger.
     */
    private static Logger _logger = LoggerFactory.getLogger(TechconsoleImpl.class);

    /**
     * Access to the application resources.
     */
    private static DeviceResources _resource = DeviceResources.getInstance();
    // Loaded from the configuration by loadDictionary, but enableConsole and disableConsole also
    // set it directly once their configuration update succeeds.
    private boolean consoleEnabled;
    private ISecurityUtils securityUtils;
    private Timer timer;
    private Config config;
    private ConfigurationAdmin configAdmin;
    private ICommandDispatcher dispatcher;

    private IClientIdentity clientIdentity;
    // Guards against arming the disable timer twice. It is set when the listener is added and
    // cleared by removeConsoleDisableTimer and by the timer callback.
    private boolean timerSet = false;
    // Event id passed to the timer when adding and removing this listener; timer(int) does not
    // check it.
    private static final int DISABLE_CONSOLE_EVENT = 1;
    private static final String SET_POLLING_COMMAND = "setpolling";
    private static final String KEY_POLLING_TIME = "PollingTime";
    private static final String RESTART_COMMAND = "restart";
    private static final String MACHINE_HANDLER_TYPE = "Machine";
    private static final String WEBCONSOLE_SYMNAME = "org.apache.felix.webconsole";
    private static final String JSONRPC_CORE_SYMNAME = "com.zalnoren.mbs.webservices.jsonrpc.core";

    public TechconsoleImpl() {
    }

    // Needs securityUtils and clientIdentity to be bound already, because loadDictionary calls
    // clientIdentity.isEnrolled().
    @Activate
    public void activate(ComponentContext ctx) {

        // bind this configuration to this bundle's location
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());

        // now, load the config
        loadDictionary(ctx.getProperties());
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // disable the timer, if enabled.
        removeConsoleDisableTimer();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Techconsole Service Stopped");
        }
    }

    // Drops any armed timer before reloading, so the timer is re-armed only if the reloaded state
    // still calls for it. It then uses the new auto-disable time instead of keeping the old
    // countdown.
    @Modified
    public void modified(ComponentContext ctx) {

        // reset the timer if enabled. We might have another event coming to re-add the timer.
        removeConsoleDisableTimer();

        // now, load the config
        loadDictionary(ctx.getProperties());
    }

    // Arms the timer only while enrolled; if the device is not yet enrolled, the ENROLLED event in
    // handleEvent arms it later.
    private void loadDictionary(Dictionary<?, ?> props) {
        // Cracks open the dictionary. Forces a type check.
        this.config = Configurable.createConfigurable(Config.class, props);

        this.consoleEnabled = config.consoleEnabled();

        if (clientIdentity.isEnrolled()) {
            setConsoleDisableTimer();
        }
    }

    // Does nothing further when auto-disable is off or a timer is already set. The delay is given
    // in milliseconds: with the default 43200 seconds it is 43200 * 1000L = 43,200,000 ms. The
    // long multiply keeps large second counts from overflowing int.
    private void setConsoleDisableTimer() {

        if (this.consoleEnabled) {
            _logger.info(_resource.getString("Techconsole.enabled"));

            // If enabled, set a timer to disable it after a period of time
            if (config.consoleAutoDisable() && !this.timerSet) {
                _logger.info(_resource.getString("Techconsole.timer_set", config.consoleAutoDisableTime()));
                timer.addNotifyListener(this, 5, 0,
                        this.config.consoleAutoDisableTime() * 1000L, DISABLE_CONSOLE_EVENT);

                this.timerSet = true;
            }
        } else {
            _logger.info(_resource.getString("Techconsole.disabled"));
        }
    }

    // Removes the listener even when timerSet is false; only the log line depends on the flag.
    private void removeConsoleDisableTimer() {
        if (this.timerSet) {
            _logger.info(_resource.getString("Techconsole.timer_unset"));
        }
        // if timer was set, it'll be turned off ...otherwise, nothing would
        // happen.
        this.timer.removeListener(this, DISABLE_CONSOLE_EVENT);
        this.timerSet = false;
    }

    // Lets the privileged block in disableConsole reach the framework's bundle context through
    // this bundle.
    Bundle getThisBundle() {
        return FrameworkUtil.getBundle(TechconsoleImpl.class);
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    @Reference
    public void setClientIdentity(IClientIdentity clientIdentityService) {
        this.clientIdentity = clientIdentityService;
    }

    public void unsetClientIdentity(IClientIdentity clientIdentityService) {
        this.clientIdentity = null;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;
    }

    // Reflects the last value loaded or set here, which can run ahead of the stored configuration
    // while an update is still being delivered.
    @Override
    public boolean isConsoleEnabled() {
        return this.consoleEnabled;
    }

    // Does nothing if already enabled. It clones the stored properties, flips only the enabled key
    // and saves them. If the lookup, save or polling command fails, it logs and returns before any
    // restart. If the failure is in the polling command, consoleEnabled is already true. A restart
    // with no dispatcher bound throws IllegalArgumentException to the caller after the
    // configuration is saved.
    @Override
    public void enableConsole(boolean bRestart) {

        if (isConsoleEnabled()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Enable console ignored since it was already enabled.");
            }
            return;
        }

        try {
            Configuration configuration = this.configAdmin.getConfiguration(ITechconsole.SERVICE_PID);
            Dictionary<String, Object> props = this.securityUtils.cloneConfigurationsProperties(configuration
                    .getProperties());
            // this will trigger a config update
            props.put(KEY_CONSOLE_ENABLED, true);
            configuration.update(props);
            // the new state holds at once: the setpolling command reads it before the update arrives
            this.consoleEnabled = true;
            sendPollingCommand(this.config.consoleEnabledPollingTime());
        }

        catch (IOException | PrivilegedActionException e) {
            _logger.error(_resource.getString("Techconsole.error_modifying_config"), e);
            return;
        }

        if (bRestart) {
            sendRestartCommand();
        }
    }

    // Mirrors enableConsole. When a restart is requested, it also stops the web console and
    // JSON-RPC bundles before sending the restart command.
    @Override
    public void disableConsole(boolean bRestart) {

        if (!isConsoleEnabled()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Disable console ignored since it was already disable.");
            }
            return;
        }

        try {

            Configuration configuration = this.configAdmin.getConfiguration(ITechconsole.SERVICE_PID);
            Dictionary<String, Object> props = this.securityUtils.cloneConfigurationsProperties(configuration
                    .getProperties());
            props.put(KEY_CONSOLE_ENABLED, false);
            configuration.update(props);
            this.consoleEnabled = false;
            sendPollingCommand(this.config.consoleDisabledPollingTime());
            // stop the console bundles
            if (bRestart) {
                AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    @Override
                    public Object run() {
                        // The try wraps the whole loop, so a BundleException on one bundle is
                        // logged and the remaining bundles are not stopped.
                        try {
                            Bundle[] bundles = getThisBundle().getBundleContext().getBundles();
                            for (Bundle bundle : bundles) {
                                if (WEBCONSOLE_SYMNAME.equals(bundle.getSymbolicName())
                                        || JSONRPC_CORE_SYMNAME.equals(bundle.getSymbolicName())) {
                                    bundle.stop();
                                }
                            }
                        } catch (BundleException e) {
                            _logger.error(
                                    _resource.getString("Techconsole.error_disabling_console_bundle"),
                                    e);
                        }
                        return null;
                    }
                });
            }

        } catch (IOException | PrivilegedActionException e) {
            _logger.error(_resource.getString("Techconsole.error_modifying_config"), e);
            return;
        }

        if (bRestart) {
            sendRestartCommand();
        }

    }

    // Silently skips when no dispatcher is bound, since that reference is optional. The inner
    // payload is serialized first and nested as a string. For 30 the dispatched JSON is
    // {"CommandHandlerType":"Machine","Command":"{\"Command\":\"setpolling\",\"PollingTime\":\"30\"}"},
    // with HashMap deciding key order. Jackson's checked exceptions come back wrapped in
    // PrivilegedActionException.
    private void sendPollingCommand(final int pollingTime) throws PrivilegedActionException {
        final ICommandDispatcher fdispatcher = this.dispatcher;
        if (fdispatcher == null) {
            return;
        }
        AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
            @Override
            public Void run() throws JsonGenerationException, JsonMappingException, IOException {
                Map<String, String> payloadMap = new HashMap<String, String>();
                payloadMap.put(ICommandDispatcher.COMMAND_KEY, SET_POLLING_COMMAND);
                payloadMap.put(KEY_POLLING_TIME, ("" + pollingTime));
                ObjectMapper mapper = new ObjectMapper();
                String commandPayload = mapper.writeValueAsString(payloadMap);
                Map<String, String> commandMap = new HashMap<String, String>();
                commandMap.put(ICommandDispatcher.COMMAND_HANDLER_TYPE_KEY, MACHINE_HANDLER_TYPE);
                commandMap.put(ICommandDispatcher.COMMAND_KEY, commandPayload);
                String pollingCommand = mapper.writeValueAsString(commandMap);
                // Uses the one-argument dispatch; the returned CommandStatus is ignored.
                fdispatcher.dispatchCommand(pollingCommand);
                return null;
            }
        });
    }

    // Returns true when the mbs.server.jar system property contains a match for the pattern
    // "mbsa.jar" anywhere, for example a full path ending in mbsa.jar. It returns false when the
    // property is unset.
    @Override
    public boolean isMbsaActive() {
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            @Override
            public Boolean run() {
                String mbsProp = System.getProperty("mbs.server.jar");
                if (mbsProp != null) {
                    Matcher match = Pattern.compile("mbsa.jar").matcher(mbsProp);
                    return match.find();
                }
                return false;
            }
        });
    }

    // Called by the timer when the auto-disable delay expires. timerSet is cleared first because
    // this listener has fired. disableConsole(true) then saves the disabled state, stops the
    // console bundles and requests a restart.
    @Override
    public void timer(int event) {
        _logger.info(_resource.getString("Techconsole.disable_event"));
        this.timerSet = false;
        disableConsole(true);
    }

    // Unlike sendPollingCommand, a missing dispatcher is an error here: it is logged and thrown.
    // Failures in building or dispatching the command are only logged.
    private void sendRestartCommand() {
        if (this.dispatcher == null) {
            _logger.error(_resource.getString("Techconsole.error_restarting"));
            throw new IllegalArgumentException("Commands not support for restart in this container.");
        }

        final ICommandDispatcher fdispatcher = this.dispatcher;
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws JsonGenerationException, JsonMappingException, IOException {
                    Map<String, String> payloadMap = new HashMap<String, String>();
                    payloadMap.put(ICommandDispatcher.COMMAND_KEY, RESTART_COMMAND);
                    ObjectMapper mapper = new ObjectMapper();
                    String commandPayload = mapper.writeValueAsString(payloadMap);
                    Map<String, String> commandMap = new HashMap<String, String>();
                    commandMap.put(ICommandDispatcher.COMMAND_HANDLER_TYPE_KEY, MACHINE_HANDLER_TYPE);
                    commandMap.put(ICommandDispatcher.COMMAND_KEY, commandPayload);
                    String restartCommand = mapper.writeValueAsString(commandMap);
                    fdispatcher.dispatchCommand(restartCommand);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            _logger.error(_resource.getString("Techconsole.error_restarting"), e);
        }
    }

    @Reference
    public void setTimerService(Timer timerService) {
        this.timer = timerService;
    }

    public void unsetTimerService(Timer timerService) {
        this.timer = null;
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdminService) {
        this.configAdmin = configAdminService;
    }

    public void unsetConfigAdmin(ConfigurationAdmin configAdminService) {
        this.configAdmin = null;
    }

    // Optional reference, so dispatcher may be null at any time. Both send methods check for that.
    @Reference(type = '?')
    public void setCommandDispatcherService(ICommandDispatcher dispatcherService) {
        this.dispatcher = dispatcherService;
    }

    public void unsetCommandDispatcherService(ICommandDispatcher dispatcherService) {
        this.dispatcher = null;
    }

    // Other topics under ENROLL_TOPIC, such as the auto-enroll ready event, are ignored. An
    // UNENROLLED event removes the timer only if one is armed.
    @Override
    public void handleEvent(Event event) {
        if (PredixIdentityEvents.ENROLLED_EVENT.equals(event.getTopic())) {
            setConsoleDisableTimer();
        } else if (PredixIdentityEvents.UNENROLLED_EVENT.equals(event.getTopic()) && this.timerSet) {
            removeConsoleDisableTimer();
        }
    }

    // Typed view of the component configuration that Configurable.createConfigurable builds in
    // loadDictionary. Each attribute id is one of the KEY_ constants, so enableConsole and
    // disableConsole write the same key that consoleEnabled() reads. Defaults apply when a key is
    // absent.
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface Config {

        @Meta.AD(id = KEY_CONSOLE_ENABLED, required = true, deflt = "true", name = "%consoleEnabled.name", description = "%consoleEnabled.description")
        boolean consoleEnabled();

        @Meta.AD(id = KEY_CONSOLE_AUTODISABLE, required = true, deflt = "true", name = "%consoleAutoDisable.name", description = "%consoleAutoDisable.description")
        boolean consoleAutoDisable();

        /**
         * In seconds; setConsoleDisableTimer multiplies it by 1000 for the timer.
         */
        @Meta.AD(id = KEY_CONSOLE_AUTODISABLE_TIME, required = true, deflt = "43200", name = "%consoleAutoDisableTime.name", description = "%consoleAutoDisableTime.description")
        long consoleAutoDisableTime();

        @Meta.AD(id = KEY_CONSOLE_ENABLED_POLLING_TIME, required = true, deflt = "30", name = "%consoleEnabledPollingTime.name", description = "%consoleEnabledPollingTime.description")
        int consoleEnabledPollingTime();

        @Meta.AD(id = KEY_CONSOLE_DISABLED_POLLING_TIME, required = true, deflt = "300", name = "%consoleDisabledPollingTime.name", description = "%consoleDisabledPollingTime.description")
        int consoleDisabledPollingTime();

    }
}
