/*
 * Receives JSON commands addressed to the "Machine" handler type and turns each into one action.
 * The actions restart or stop the OSGi framework through the system bundle, upload the machine log
 * by HTTP PUT, zip and push configuration folders to up to two cloud endpoints, switch the tech
 * console on or off, flip the active flag of HTTP tunnel configurations, or write polling
 * intervals through ConfigurationAdmin. activate parses the component configuration into folders
 * and extraUploadUrl, then builds the CloudConfigManagementClient instances from whichever
 * optional factories and identity service are bound at that moment; resetCloudClient later
 * refreshes or drops the cloud client as enrollment changes. Service references arrive through the
 * set/unset methods. Work that touches files, configurations or the framework runs inside
 * AccessController.doPrivileged. Failures come back as a CommandStatus and are also appended to
 * the caller's failureReason buffer when one is given.
 */
package com.ge.dspmicro.commandhandler.machine.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.device.api.config.ConfigsPushException;
import com.ge.dspmicro.device.api.config.ICloudClient;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configurationPolicy require means the component is activated only once a configuration exists
 * for SERVICE_PID; the one instance is published both as a command handler and as the ICloudClient
 * that reports upload URLs.
 */
@Component(name = MachineCommandHandler.SERVICE_PID, designate = MachineCommandHandler.MachineHandlerConfiguration.class, provide = { ICommandHandler.class, ICloudClient.class }, properties = {
		"handler=" + MachineCommandHandler.SERVICE_PID }, configurationPolicy = ConfigurationPolicy.require)
public class MachineCommandHandler implements ICommandHandler, ICloudClient {
	public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.machine";

	public static final String HTTP_TUNNEL_SERVICE_PID = "com.ge.dspmicro.httptunnel.client";
	public static final String HTTP_TUNNEL_ACTIVE_STATE_PROPERTY = "com.ge.dspmicro.httptunnel.client.start.state.active";
	public static final String HTTP_TUNNEL_NAME_PROPERTY = "com.ge.dspmicro.httptunnel.client.tunnel.name";

	// Metatype description of the configuration; the AD ids are the KEY_ constants below, so a
	// configuration must use those exact property names.
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
	interface MachineHandlerConfiguration {
		/**
		 * Each folder is a path relative to ROOT_FOLDER; zipConfigs resolves it against that root
		 * and archives only the files directly inside it.
		 */
		@Meta.AD(id = KEY_FOLDERS, name = "%uploadfolders.name", description = "%uploadfolders.description", required = false, deflt = "configuration/machine , configuration/pfa")
		String[] uploadFolders();

		/**
		 * The empty default makes loadDictionary leave extraUploadUrl null, so no additional
		 * upload client is built.
		 */
		@Meta.AD(id = KEY_ADDITIONAL_UPLOAD_URL, name = "%extrauploadurl.name", description = "%extrauploadurl.description", required = false, deflt = "")
		String extraUploadUrl();

		/**
		 * Only the file name; getMachineLog appends it to MACHINE_LOG_FILE_PATH, so the default
		 * resolves to ROOT_FOLDER/logs/machine/machine.log.
		 */
		@Meta.AD(id = KEY_MACHINE_LOG_FILE_NAME, name = "%machinelogfilename.name", description = "%machinelogfilename.description", required = false, deflt = "machine.log")
		String machineLogFileName();
	}

	public static final String KEY_FOLDERS = SERVICE_PID + ".folders";
	public static final String KEY_ADDITIONAL_UPLOAD_URL = SERVICE_PID + ".additional.upload.url";
	public static final String KEY_MACHINE_LOG_FILE_NAME = SERVICE_PID + ".logfile.name";

	private static final String MACHINE_COMMAND_HANDLER_TYPE = "Machine";

	// Package-visible and static, so the anonymous PrivilegedAction and Thread classes below log
	// through the same logger.
	static Logger _logger = LoggerFactory.getLogger(MachineCommandHandler.class);
	private static MachineCommandHandlerResources _resources = MachineCommandHandlerResources.getInstance();

	private ConfigurationAdmin configAdmin;
	private ComponentContext componentCtx;
	private List<String> folders;
	private URL extraUploadUrl;
	// Built by initCloudClient only when the Predix factory, the identity service and its cloud
	// upload URL are all present; set to null again by resetCloudClient when the URL or identity
	// service is gone, and by unsetPredixCloudHttpClientFactory.
	private CloudConfigManagementClient predixCloudClient;
	// Exists only while both httpClientFactory and extraUploadUrl are non-null; its HTTP client is
	// handed back to httpClientFactory before it is replaced or dropped.
	private CloudConfigManagementClient extraUploadCloudClient;
	private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;
	private IHttpClientFactory httpClientFactory;
	private IClientIdentity cloudIdentityService;
	private MachineHandlerConfiguration config;
	// Fetched from the identity service on the first push and cached; later pushes reuse it
	// without asking again.
	private String deviceId;
	// When bound, uploadConfigurations hands the folder names to this callback and returns
	// DELIVERED instead of pushing synchronously.
	private IConfigurationsReadyCallback configReadyCallback;
	private ISecurityUtils securityUtils;
	private ITechconsole techconsole;

	// Read once at class load: predix.home.dir if set, otherwise the working directory. The zip
	// paths and the log path are all built from it.
	static String ROOT_FOLDER = System.getProperty("predix.home.dir") == null ? System.getProperty("user.dir")
			: System.getProperty("predix.home.dir");
	// Relative to ROOT_FOLDER; the zip is written here, and zipConfigs skips a folder entry equal
	// to this string so the archive never tries to contain itself.
	public static final String TEMP_FOLDER = "appdata/temp";
	public static final String CONFIGS_ZIP_FILE_NAME = "configs.zip";
	// Ends with a separator so a configured file name can be concatenated straight on.
	public static final String MACHINE_LOG_FILE_PATH = ROOT_FOLDER + File.separator + "logs" + File.separator
			+ "machine" + File.separator;

	// Configuration PID and keys that setPolling writes; of the two console keys, only the one
	// matching the current console state is updated.
	public static final String ALDERO_SERVICE_PID = "com.aldero.osgiagent.impl.DevicesService";
	public static final String KEY_ALDERO_POLLING_TIME = "agent.sdk.sync.msg.interval";
	public static final String KEY_CONSOLE_ENABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.aldero.polling.techconsole.enabled";
	public static final String KEY_CONSOLE_DISABLED_POLLING_TIME = "com.ge.dspmicro.device.techconsole.aldero.polling.techconsole.disabled";

	@Activate
	public void activate(ComponentContext ctx) throws ConfigurationException {
		// Done before anything else reads configuration; securityUtils is a mandatory reference,
		// so it is bound before activation.
		securityUtils.bindConfigurationToBundle(SERVICE_PID,
				ctx.getBundleContext().getBundle().getLocation());

		// Kept for restartMachine and stopMachine, which reach the system bundle through its
		// bundle context.
		this.componentCtx = ctx;
		// Must run before initCloudClient, which needs extraUploadUrl to decide whether to build
		// the additional upload client. A malformed URL throws ConfigurationException out of
		// activate, so activation fails.
		loadDictionary(ctx.getProperties());
		initCloudClient();

		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
		}

	}

	// Converts the raw properties into the typed config view and derives folders and
	// extraUploadUrl from it.
	private void loadDictionary(Dictionary<?, ?> props) throws ConfigurationException {
		config = Configurable.createConfigurable(MachineHandlerConfiguration.class, props);
		final String[] folderNames = config.uploadFolders();
		// A missing folder array becomes an empty list, so folders is never null after activation;
		// uploadConfigurations then reports FAILURE instead of pushing nothing.
		if (folderNames != null) {
			folders = Arrays.asList(folderNames);
		} else {
			folders = Arrays.asList();
		}
		try {
			final String extraUploadUrlStr = config.extraUploadUrl();
			// Cleared first so a blank or missing value always leaves no URL.
			extraUploadUrl = null;
			if (extraUploadUrlStr != null && !extraUploadUrlStr.trim().isEmpty()) {
				extraUploadUrl = new URL(extraUploadUrlStr.trim());
			}
		} catch (final Exception e) {
			// Any parse failure is reported against KEY_ADDITIONAL_UPLOAD_URL, naming the property
			// for ConfigurationAdmin.
			throw new ConfigurationException(KEY_ADDITIONAL_UPLOAD_URL,
					_resources.getString("MachineCommandHandler.malformed_url"));
		}

	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
		}
	}

	// Returns NOTSUPPORTED when the JSON cannot be parsed, when the handler type is not "Machine"
	// (compared ignoring case, so "machine" also matches), or when the command type has no case
	// below.
	@Override
	public CommandStatus processCommand(final String commandHandlerType, final String command, final URL url,
			final StringBuffer failureReason) {
		Map<String, String> commandMap = null;
		CommandStatus returnStatus = null;

		try {
			final ObjectMapper mapper = new ObjectMapper();
			final TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
			};
			// The command must be a JSON object; its "Command" entry selects the action and, for
			// polling, another entry carries the value.
			commandMap = mapper.readValue(command, typeRef);
		} catch (final IOException e) {
			final String warnMsg = _resources.getString("MachineCommandHandler.command.not_processed");
			_logger.warn(warnMsg);
		}

		if (commandMap == null) {
			return CommandStatus.NOTSUPPORTED;
		}

		if (commandHandlerType.equalsIgnoreCase(MACHINE_COMMAND_HANDLER_TYPE)) {
			final MachineCommandType commandType = MachineCommandType.getMachineCommand(commandMap.get("Command"));

			switch (commandType) {
			// REFRESH calls restartMachine, which updates the system bundle, while RESTART calls
			// stopMachine, which stops it; the mapping follows these method bodies, not their
			// names.
			case REFRESH:
				returnStatus = restartMachine(failureReason);
				break;
			case RESTART:
				returnStatus = stopMachine(failureReason);
				break;
			case GETLOG:
				returnStatus = getMachineLog(url, failureReason);
				break;
			case UPLOADCONFIG:
				returnStatus = uploadConfigurations(failureReason);
				break;
			case ENABLE_WEB:
				returnStatus = enableConsole(failureReason);
				break;
			case DISABLE_WEB:
				returnStatus = disableConsole(failureReason);
				break;
			case ENABLEHTTPTUNNEL:
				returnStatus = enableHttpTunnel(failureReason);
				break;
			case DISABLEHTTPTUNNEL:
				returnStatus = disableHttpTunnel(failureReason);
				break;
			case SET_POLLING:
				// A missing polling entry passes null, which setPolling rejects as a bad value
				// before touching any configuration.
				returnStatus = setPolling(commandMap.get(MachineCommandType.KEY_POLLING_TIME),  failureReason);
				break;
			default:
				returnStatus = CommandStatus.NOTSUPPORTED;
				break;
			}

			return returnStatus;
		}

		return CommandStatus.NOTSUPPORTED;
	}

	// Validates the value, then writes it into two configurations: as a String under
	// KEY_ALDERO_POLLING_TIME and as an Integer under the console key chosen by the current
	// console state.
	private CommandStatus setPolling(final String pollingValueStr, final StringBuffer failureReason) {
		final int pollingValue;

		//Validate polling value 
		try {
			// "30" passes; "0", "-5", "abc" and null all land in the catch and return FAILURE with
			// no configuration changed.
			pollingValue = Integer.parseInt(pollingValueStr);
			if (pollingValue < 1) {
				throw new IllegalArgumentException();
			}
		} catch (final Exception e) {
			final String errMsg = _resources.getString("MachineCommandHandler.bad.polling.value",pollingValueStr);
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}

		// Copied into final locals so the anonymous PrivilegedAction can capture them.
		final ConfigurationAdmin fConfigAdmin = configAdmin;
		final ITechconsole fTechconsole = techconsole;
		final ISecurityUtils fsecurityUtils = securityUtils;
		
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				try {
					Configuration configuration = fConfigAdmin.getConfiguration(ALDERO_SERVICE_PID);
					Dictionary<String, Object> props = fsecurityUtils.cloneConfigurationsProperties(configuration.getProperties());
					// Compared as strings; when the stored value already equals the new one,
					// update is skipped and the configuration is left as it is.
					if(!pollingValueStr.equals(props.get(KEY_ALDERO_POLLING_TIME))){
						props.put(KEY_ALDERO_POLLING_TIME, pollingValueStr);
						configuration.update(props);
					}
					configuration = fConfigAdmin.getConfiguration(ITechconsole.SERVICE_PID);
					props = fsecurityUtils.cloneConfigurationsProperties(configuration.getProperties());
					// Example: console enabled and value "30" stores Integer 30 under
					// KEY_CONSOLE_ENABLED_POLLING_TIME and leaves the disabled key unchanged.
					final String key = fTechconsole.isConsoleEnabled() ? KEY_CONSOLE_ENABLED_POLLING_TIME : KEY_CONSOLE_DISABLED_POLLING_TIME;
					// Integer equality, so a value stored earlier as the String "30" does not
					// match and is overwritten with the Integer.
					if(!Integer.valueOf(pollingValue).equals(props.get(key))){
						props.put(key, pollingValue);
						configuration.update(props);
					}
					return CommandStatus.SUCCESS;
				} catch (final Throwable ex) {
					final String errMsg = _resources.getString("MachineCommandHandler.polling.error",ex.getMessage());
					_logger.error(errMsg, ex);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					return CommandStatus.FAILURE;
				}
			}
		});

	}

	private CommandStatus enableHttpTunnel(final StringBuffer failureReason) {
		return setHttpTunnelActiveState(true, failureReason);
	}

	private CommandStatus disableHttpTunnel(final StringBuffer failureReason) {
		return setHttpTunnelActiveState(false, failureReason);
	}

	// Applies one active flag to every factory configuration of the HTTP tunnel client and returns
	// SUCCESS even when none needed changing.
	private CommandStatus setHttpTunnelActiveState(final boolean active, final StringBuffer failureReason) {
		final ConfigurationAdmin configurationAdmin = configAdmin;
		final Boolean setActive = active;
		final ISecurityUtils fsecurityUtils = securityUtils;

		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				try {
					final String filter = "(service.factoryPid=" + HTTP_TUNNEL_SERVICE_PID + ")";
					// Returns null when no tunnel configuration exists, which is reported as
					// FAILURE rather than as an empty success.
					final Configuration[] configurations = configurationAdmin.listConfigurations(filter);
					if (null == configurations) {
						if (_logger.isDebugEnabled()) {
							_logger.debug(
									_resources.getString("MachineCommandHandler.no.tunnel.config", setActive));
						}
						if (failureReason != null) {
							failureReason.append(
									_resources.getString("MachineCommandHandler.no.tunnel.config", setActive));
						}
						return CommandStatus.FAILURE;
					}
					for (final Configuration cfg : configurations) {
						final Dictionary<String, Object> props = fsecurityUtils.cloneConfigurationsProperties(cfg.getProperties());
						if (props != null) {
							// Reading through String.valueOf and parseBoolean makes a missing
							// property count as false, and treats a Boolean true and a String
							// "true" alike.
							boolean activeState = Boolean.parseBoolean(String.valueOf(props.get(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY)));
							// Only configurations whose state differs are updated, so repeating
							// the same command writes nothing.
							if (activeState != setActive) {
								// Stored as a Boolean object, whatever type the property held
								// before.
								props.put(HTTP_TUNNEL_ACTIVE_STATE_PROPERTY, setActive);
								cfg.update(props);
								if (_logger.isDebugEnabled()) {
									_logger.debug(_resources.getString(
											"MachineCommandHandler.updated.tunnel.config",
											props.get(HTTP_TUNNEL_NAME_PROPERTY), setActive));
								}
							} else {
								if (_logger.isDebugEnabled()) {
									_logger.debug(_resources.getString(
											"MachineCommandHandler.no-update.tunnel.config",
											props.get(HTTP_TUNNEL_NAME_PROPERTY), setActive));
								}
							}
						}
					}
					return CommandStatus.SUCCESS;
				} catch (final IOException e) {
					final String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config",
							setActive, e.getMessage());
					_logger.error(errMsg);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
				} catch (final InvalidSyntaxException e) {
					final String errMsg = _resources.getString("MachineCommandHandler.error.tunnel.config",
							setActive, e.getMessage());
					_logger.error(errMsg);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
				}
				// Reached only after one of the two catch branches has recorded the error.
				return CommandStatus.FAILURE;
			}
		});

	}

	private CommandStatus enableConsole(final StringBuffer failureReason) {
		// Already enabled counts as SUCCESS, but the message is still appended to failureReason so
		// the caller can see nothing changed.
		if (techconsole.isConsoleEnabled()) {
			final String dbgMsg = _resources.getString("MachineCommandHandler.console.already.enabled");
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			if (failureReason != null) {
				failureReason.append(dbgMsg);
			}
			return CommandStatus.SUCCESS;
		} else if (!techconsole.isMbsaActive()) {
			final String errMsg = _resources.getString("MachineCommandHandler.mbsa.not_running");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}

		final ITechconsole tech = techconsole;
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				try {
					// Any exception from the console service becomes FAILURE with its message.
					tech.enableConsole(true);
					return CommandStatus.SUCCESS;
				} catch (final Exception ex) {
					final String errMsg = _resources.getString("MachineCommandHandler.enable.tech.error", ex.getMessage());
					_logger.error(errMsg, ex);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					return CommandStatus.FAILURE;
				}
			}
		});

	}

	private CommandStatus disableConsole(final StringBuffer failureReason) {
		// Mirrors enableConsole: already disabled is SUCCESS with an explanatory message, and an
		// inactive MBSA is FAILURE.
		if (!techconsole.isConsoleEnabled()) {
			final String dbgMsg = _resources.getString("MachineCommandHandler.console.already.disabled");
			if (_logger.isDebugEnabled()) {
				_logger.debug(dbgMsg);
			}
			if (failureReason != null) {
				failureReason.append(dbgMsg);
			}
			return CommandStatus.SUCCESS;
		} else if (!techconsole.isMbsaActive()) {
			final String errMsg = _resources.getString("MachineCommandHandler.mbsa.not_running");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;

		}

		final ITechconsole tech = techconsole;
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				try {
					tech.disableConsole(true);
					return CommandStatus.SUCCESS;
				} catch (final Exception ex) {
					final String errMsg = _resources.getString("MachineCommandHandler.disable.tech.error", ex.getMessage());
					_logger.error(errMsg, ex);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					return CommandStatus.FAILURE;
				}
			}
		});

	}

	// Fetches the system bundle on the caller's thread, then updates it on a separate thread after
	// a 2000 ms pause and returns DELIVERED immediately, so the command result can be reported
	// before the framework goes down. Under the OSGi specification, updating the system bundle
	// restarts the framework.
	protected CommandStatus restartMachine(final StringBuffer failureReason) {
		final BundleContext bundleContext = componentCtx.getBundleContext();
		final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
		_logger.info(_resources.getString("MachineCommandHandler.update"));
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				final Thread t = new Thread("Refresh Thread") {

					@Override
					public void run() {
						try {
							// The pause gives the DELIVERED status time to travel back before the
							// framework restarts.
							Thread.sleep(2000);
						} catch (final InterruptedException ie) {
							// Ignore the interruption and proceed with the update.
						}
						_logger.info(_resources.getString("MachineCommandHandler.shutting_down"));
						try {
							systemBundle.update();
						} catch (final BundleException be) {
							// The caller already holds DELIVERED, so a failed update is only
							// logged.
							final String errMsg =_resources.getString("MachineCommandHandler.error_restarting", be.getMessage());
							_logger.error(errMsg);
						}
					}
				};
				t.start();
				return CommandStatus.DELIVERED;
			}
		});

	}

	// Checks the configured name and the Predix factory, builds a multipart body from the log
	// file, and PUTs it to url; responses 200, 201, 202 and 204 mean SUCCESS, anything else
	// FAILURE.
	private CommandStatus getMachineLog(final URL url, final StringBuffer failureReason) {

		if (config.machineLogFileName() == null) {
			final String errMsg = _resources.getString("MachineCommandHandler.no.machinelog.filename");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}

		// check if there is an HTTP Client factory service available
		if (predixCloudHttpClientFactory == null) {
			final String errMsg = _resources.getString("MachineCommandHandler.no.predix.clientfactory");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}

		final String machineLogFileName = config.machineLogFileName();
		final HttpEntity entity = AccessController.doPrivileged(new PrivilegedAction<HttpEntity>() {

			@Override
			public HttpEntity run() {
				// Example: machineLogFileName "machine.log" resolves to
				// ROOT_FOLDER/logs/machine/machine.log.
				final File machineLogFile = new File(MACHINE_LOG_FILE_PATH + machineLogFileName);

				if (!machineLogFile.exists()) {
					// A missing file returns null, which the caller below turns into FAILURE
					// naming the file.
					return null;
				}
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				try {
					// The part is named "file" and carries the configured file name as its file
					// name.
					builder.addBinaryBody("file", new FileInputStream(machineLogFile),
							ContentType.create("application/octet-stream"), machineLogFileName);
				} catch (final FileNotFoundException e) {
					_logger.error(_resources.getString(
							"MachineCommandHandler.LogFileNotFound.exception", e.getMessage()));
					return null;
				}
				return builder.build();
			}
		});

		if (entity == null) {
			final String errMsg = _resources.getString("MachineCommandHandler.no.machine-log-file", config.machineLogFileName());
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}

		IHttpClient predixHttpClient = null;
		try {
			// A null url, an invalid URI or a send error falls into the generic catch and yields
			// FAILURE with the upload-error message.
			final HttpPut request = new HttpPut(url.toURI());
			request.addHeader("Content-Type", "application/octet-stream");
			request.setEntity(entity);
			// A ConfigurationException from creating the client gets its own "no client" message
			// instead of the generic upload error.
			predixHttpClient = predixCloudHttpClientFactory.createPredixCloudHttpClient();
			final HttpResponseWrapper response = predixHttpClient.sendRequest(request);
			if (response.getStatusCode() != HttpStatus.SC_OK && response.getStatusCode() != HttpStatus.SC_CREATED
					&& response.getStatusCode() != HttpStatus.SC_ACCEPTED
					&& response.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
				final String errMsg = _resources.getString("MachineCommandHandler.logfile.http.error",response.getStatusCode(), response.getReasonPhrase());
				_logger.error(errMsg);
				// Thrown so that an unaccepted status takes the same catch path as a transport
				// error.
				throw new RuntimeException(errMsg);
			}
		} catch (final ConfigurationException ce) {
			final String errMsg = _resources.getString("MachineCommandHandler.no.predixclient");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		} catch (final Exception e) {
			final String errMsg = _resources.getString("MachineCommandHandler.logfile.upload.error",url, e.getCause(), e.getMessage());
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		} finally {
			// The client is returned to the factory on every path once it has been created.
			if (predixHttpClient != null && predixCloudHttpClientFactory != null) {
				predixCloudHttpClientFactory.deleteHttpClient(predixHttpClient);
			}
		}

		return CommandStatus.SUCCESS;
	}

	/**
	 * Upload Configurations command implementation
	 * 
	 * @param failureReason receives the failure message, if not null
	 * @return the command status
	 */
	private CommandStatus uploadConfigurations(final StringBuffer failureReason) {
		// check that there are folders to upload
		if (getFolders() == null || getFolders().isEmpty()) {
			// Reached when folders is empty, since getFolders never returns null after activation.
			final String errMsg = _resources.getString("MachineCommandHandler.config.push.no.config.folders.error");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}
		// check if we have anywhere to push a configuration
		if (getPredixCloudServiceUrl() == null && getExtraUploadServiceUrl() == null) {
			// getPredixCloudServiceUrl calls resetCloudClient, so this check can also create or
			// drop the cloud client; FAILURE only when neither endpoint is available.
			final String errMsg = _resources.getString("MachineCommandHandler.config.upload.client.missing.error");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				try {
					// Without a callback the push runs on this thread and SUCCESS means it
					// finished; with one, only the configured folder names are handed over
					// (without the "configuration/install" folder that pushConfigFolders adds) and
					// DELIVERED is returned.
					if (getConfigReadyCallback() == null) {
						// no callback specified, do the push synchronously
						pushConfigFolders();
						return CommandStatus.SUCCESS;
					} else {
						// we have a callback, asynch push
						getConfigReadyCallback().configurationsReady(getFolders().toArray(new String[] {}));
						_logger.info(_resources.getString("MachineCommandHandler.config.push.inprogress"));
						return CommandStatus.DELIVERED;
					}
				} catch (final Exception ex) {
					// ConfigsPushException and any other exception from the push or the callback
					// end up here as FAILURE.
					final String errMsg = _resources.getString("MachineCommandHandler.config.push.unexpected.error", ex.getMessage());
					_logger.error(errMsg, ex);
					if (failureReason != null) {
						failureReason.append(errMsg);
					}
					return CommandStatus.FAILURE;
				}
			}
		});

	}

	// Unlike restartMachine, refuses to act unless isMbsaActive reports true. Otherwise it stops
	// the system bundle on a separate thread after 2000 ms and returns DELIVERED at once; stopping
	// the system bundle shuts the framework down.
	protected CommandStatus stopMachine(final StringBuffer failureReason) {
		// check that the MBSA is running
		if (!techconsole.isMbsaActive()) {
			final String errMsg = _resources.getString("MachineCommandHandler.mbsa.not_running");
			_logger.error(errMsg);
			if (failureReason != null) {
				failureReason.append(errMsg);
			}
			return CommandStatus.FAILURE;
		}

		final BundleContext bundleContext = componentCtx.getBundleContext();
		final Bundle systemBundle = bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID);
		_logger.info(_resources.getString("MachineCommandHandler.stop"));
		return AccessController.doPrivileged(new PrivilegedAction<CommandStatus>() {

			@Override
			public CommandStatus run() {
				final Thread t = new Thread("Restart Thread") {

					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (final InterruptedException ie) {
							// Gracefully ignore the exception and stop the system.
						}
						_logger.info(_resources.getString("MachineCommandHandler.shutting_down"));
						try {
							systemBundle.stop();
						} catch (final BundleException be) {
							// Only logged, since DELIVERED has already been returned.
							_logger.error(_resources.getString("MachineCommandHandler.error_stopping", be.getMessage()));
						}
					}
				};
				t.start();
				return CommandStatus.DELIVERED;
			}
		});
	}

	@Override
	public String getKey() {
		// The same string processCommand compares the handler type against.
		return MACHINE_COMMAND_HANDLER_TYPE;
	}

	// Builds the cloud client when the Predix factory, identity service and upload URL are all
	// available, and the additional client when httpClientFactory and extraUploadUrl are both set.
	// A ConfigurationException is logged, not rethrown; if the Predix client creation throws it,
	// the additional client step is skipped for that call.
	private void initCloudClient() {
		try {
			if (predixCloudHttpClientFactory != null && cloudIdentityService != null
					&& cloudIdentityService.getCloudUploadURL() != null) {
				predixCloudClient = new CloudConfigManagementClient(
						predixCloudHttpClientFactory.createPredixCloudHttpClient(),
						cloudIdentityService.getCloudUploadURL(), true);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Set Predix cloud HTTP Client");
				}
			}
			if (httpClientFactory != null && extraUploadUrl != null) {
				// Releases the previous HTTP client before building a new one, so repeated calls
				// leave one live client for the extra upload.
				if (extraUploadCloudClient != null) {
					httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
				}
				final IHttpClient httpClient = httpClientFactory.createHttpClient();
				extraUploadCloudClient = new CloudConfigManagementClient(httpClient, extraUploadUrl, false);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Set additional upload HTTP Client");
				}
			}
		} catch (final ConfigurationException e) {
			_logger.error(
					_resources.getString("MachineCommandHandler.config.predix.cloud.http.client.create.error", e.getMessage()), e);
		}

	}

	// Returns a copy, so callers may modify the list without changing folders.
	public List<String> getFolders() {
		return new ArrayList<String>(folders);
	}

	// Zips the configured folders plus configuration/install into
	// ROOT_FOLDER/appdata/temp/configs.zip, pushes it to the cloud client when enrolled and then
	// to the additional client, and deletes the zip afterwards.
	public void pushConfigFolders() throws ConfigsPushException {
		Path zipConfigs = null;
		try {
			// resolve the device id
			if (deviceId == null && cloudIdentityService != null) {
				deviceId = cloudIdentityService.getDeviceId();
			}

			// No device id from the cache or the identity service means no push at all; the
			// exception reaches the caller.
			if (deviceId == null) {
				final String errMsg = _resources.getString("MachineCommandHandler.config.push.no.deviceid.error");
				_logger.error(errMsg);
				throw new ConfigsPushException(errMsg);
			}
			// Refreshes the cloud client's URL or drops it so the pushes below use the current
			// identity state.
			resetCloudClient();

			final List<String> realFolders = new ArrayList<String>(folders);
			// Example: folders [configuration/machine, configuration/pfa] become three folders,
			// with configuration/install always added last.
			realFolders.add("configuration/install");
			zipConfigs = zipConfigs(ROOT_FOLDER, realFolders, CONFIGS_ZIP_FILE_NAME);
			// Not being enrolled skips the cloud push silently; only the additional endpoint, if
			// any, receives the zip.
			if (predixCloudClient != null && cloudIdentityService != null && cloudIdentityService.isEnrolled()) {
				// push configs to Predix cloud
				predixCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
				_logger.info(_resources.getString("MachineCommandHandler.config.pushed", CONFIGS_ZIP_FILE_NAME,
						predixCloudClient.getRestServerUrl()));
			}
			// If the cloud push throws, this push is skipped because the exception leaves the try
			// block.
			if (extraUploadCloudClient != null) {
				// push configs to additional upload config server
				extraUploadCloudClient.pushZipConfig(deviceId, zipConfigs, CONFIGS_ZIP_FILE_NAME);
				_logger.info(_resources.getString("MachineCommandHandler.config.pushed", CONFIGS_ZIP_FILE_NAME,
						extraUploadCloudClient.getRestServerUrl()));
			}
		} catch (final IOException | InterruptedException | URISyntaxException e) {
			String errMsg;
			if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
				errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
				_logger.error(errMsg, e);
			} else {
				errMsg = _resources.getString("MachineCommandHandler.config.push.missing.file.error", e.getMessage());
				_logger.error(errMsg);
			}
			// IO, interruption and URI errors are all wrapped in ConfigsPushException carrying the
			// original cause.
			throw new ConfigsPushException(errMsg, e);
		} finally {
			// Deletes the temporary zip on success and failure alike; a failed delete is only
			// logged so it cannot hide the push result.
			if (zipConfigs != null && Files.exists(zipConfigs)) {
				try {
					Files.delete(zipConfigs);
				} catch (final IOException ioex) {
					_logger.error("Failed to delete " + zipConfigs, ioex);
				}
			}

		}

	}

	// Writes a fresh zip under osgiRoot/TEMP_FOLDER and returns its path; the caller owns the file
	// and must delete it.
	public Path zipConfigs(final String osgiRoot, final List<String> configFolders, final String zipFileName)
			throws IOException {

		// One 1024-byte buffer is reused for every file copied into the archive.
		final byte[] writeBuffer = new byte[1024];
		final Path osgiRootPath = Paths.get(osgiRoot);
		final Path parentPath = osgiRootPath.resolve(TEMP_FOLDER);
		if (!Files.exists(parentPath)) {
			// Creates any missing parent directories of the temp folder.
			parentPath.toFile().mkdirs();
		}

		final Path zipFile = parentPath.resolve(zipFileName);
		if (Files.exists(zipFile)) {
			// A stale zip from an earlier run is removed first so its entries never mix with the
			// new ones.
			Files.delete(zipFile);
		}

		// create the output stream
		final ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile.toFile())));

		try {
			// skip the temp folder, it holds the zip file itself
			for (final String folder : configFolders) {
				// Matches the exact string only; other spellings of the temp path are not skipped.
				if (TEMP_FOLDER.equals(folder)) {
					continue;
				}
				final Path folderPath = osgiRootPath.resolve(folder);
				zipFolder(osgiRootPath, folderPath, zipStream, writeBuffer);
			}

		} finally {
			// Closing in finally finishes the archive even when a folder fails, and the exception
			// still propagates.
			zipStream.close();
		}

		return zipFile;
	}

	// Adds only the regular, non-hidden files directly inside folderPath; subdirectories are
	// ignored, so the copy is not recursive. A missing folder adds nothing and raises no error.
	private void zipFolder(final Path osgiRootPath, final Path folderPath, final ZipOutputStream zipStream, final byte[] writeBuffer)
			throws IOException {
		DirectoryStream<Path> stream = null;
		try {
			if (folderPath != null && Files.exists(folderPath)) {
				stream = Files.newDirectoryStream(folderPath, "*");
				for (final Path entry : stream) {
					if (!Files.isHidden(entry) && entry.toFile().isFile()) {
						zipFile(osgiRootPath, entry, zipStream, writeBuffer);
					}
				}
			}
		} finally {
			if (stream != null) {
				try {
					// An error while closing the listing is swallowed so it cannot mask an
					// exception from the loop.
					stream.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	// Names the entry by its path relative to the root. Example: root /opt/dsp (2 names) and file
	// /opt/dsp/configuration/machine/a.cfg (5 names) give subpath(2, 5) =
	// configuration/machine/a.cfg.
	private void zipFile(final Path osgiRootPath, final Path filePath, final ZipOutputStream zipStream, final byte[] writeBuffer)
			throws IOException {
		final Path relativePath = filePath.subpath(osgiRootPath.getNameCount(), filePath.getNameCount());
		final ZipEntry zipEntry = new ZipEntry(relativePath.toString());
		zipStream.putNextEntry(zipEntry);
		final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(filePath.toFile()));
		try {
			int length = 0;
			while ((length = inputStream.read(writeBuffer)) > 0) {
				zipStream.write(writeBuffer, 0, length);
			}
		} finally {
			inputStream.close();
			// The entry is closed even after a read error, before the exception propagates.
			zipStream.closeEntry();
		}
	}

	// With a client: an enrolled identity whose URL is present updates the client's URL, a missing
	// URL or identity drops the client, and a non-enrolled identity keeps the old URL. Without a
	// client, enrollment plus a URL calls initCloudClient, which also rebuilds the additional
	// client.
	private void resetCloudClient() {
		// check if predix url has changed
		if (predixCloudClient != null) {
			if (cloudIdentityService != null && cloudIdentityService.getCloudUploadURL() != null) {
				if (cloudIdentityService.isEnrolled()) {
					predixCloudClient.setRestServerUrl(cloudIdentityService.getCloudUploadURL());
				}
			} else {
				predixCloudClient = null;
			}
		} else if (cloudIdentityService != null && cloudIdentityService.isEnrolled()
				&& cloudIdentityService.getCloudUploadURL() != null) {
			initCloudClient();
		}
	}

	@Override
	public URL getPredixCloudServiceUrl() {
		resetCloudClient();
		if (predixCloudClient != null && cloudIdentityService != null && cloudIdentityService.isEnrolled()) {
			return predixCloudClient.getRestServerUrl();
		}
		return null;
	}

	@Override
	public URL getExtraUploadServiceUrl() {
		if (extraUploadCloudClient != null) {
			return extraUploadCloudClient.getRestServerUrl();
		}
		return null;
	}

	// Optional; when it is unbound, the cloud client stays until the next resetCloudClient finds
	// no identity service and drops it.
	@Reference(optional = true)
	public void setIdentityService(final IClientIdentity service) {
		this.cloudIdentityService = service;
	}

	public void unsetIdentityService(final IClientIdentity service) {
		this.cloudIdentityService = null;
	}

	@Reference(optional = true)
	public void setHttpClientFactory(final IHttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	public void unsetHttpClientFactory(final IHttpClientFactory httpClientFactory) {
		// Acts only when the departing factory is the bound one, and returns the additional
		// client's HTTP client to that factory before forgetting both.
		if (httpClientFactory == this.httpClientFactory) {
			if (extraUploadCloudClient != null) {
				httpClientFactory.deleteHttpClient(extraUploadCloudClient.getHttpClient());
				extraUploadCloudClient = null;
			}
			this.httpClientFactory = null;
		}
	}

	@Reference(optional = true)
	public void setPredixCloudHttpClientFactory(final IPredixCloudHttpClientFactory httpClientFactory) {
		this.predixCloudHttpClientFactory = httpClientFactory;
	}

	public void unsetPredixCloudHttpClientFactory(final IPredixCloudHttpClientFactory httpClientFactory) {
		// Same rule as for the plain factory: the cloud client's HTTP client goes back to the
		// departing factory and the client is cleared.
		if (httpClientFactory == this.predixCloudHttpClientFactory) {
			if (predixCloudClient != null) {
				predixCloudHttpClientFactory.deleteHttpClient(predixCloudClient.getHttpClient());
				predixCloudClient = null;
			}
			this.predixCloudHttpClientFactory = null;
		}
	}

	@Reference(optional = true)
	public void setConfigReadyCallback(final IConfigurationsReadyCallback callback) {
		configReadyCallback = callback;
	}

	public void unsetConfigReadyCallback(final IConfigurationsReadyCallback callback) {
		configReadyCallback = null;
	}

	public IConfigurationsReadyCallback getConfigReadyCallback() {
		return configReadyCallback;
	}

	@Reference
	public void setConfigAdmin(final ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(final ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	@Reference
	public void setSecurityUtils(final ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	@Reference
	public void setTechconsole(final ITechconsole techconsole) {
		this.techconsole = techconsole;
	}

	public void unsetTechconsole(final ITechconsole techconsole) {
		this.techconsole = null;
	}

}
