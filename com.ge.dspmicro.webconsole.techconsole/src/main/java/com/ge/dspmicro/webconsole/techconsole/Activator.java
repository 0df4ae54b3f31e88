/*
 * Starts the Tech Console web plugin and watches the OSGi registry for a config manager service,
 * publishing a JsonRpcHandler service while one is available. The ServiceTracker is kept in a
 * static field so JsonRpcHandler can fetch the current manager on every call. The tracker's add
 * and remove callbacks register and unregister the handler, and both changes run under the
 * activator's lock. Stopping the bundle closes the tracker, which fires the remove callback for
 * each tracked manager and so drops the handler.
 */
package com.ge.dspmicro.webconsole.techconsole;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the Tech Console UI plugin and tracks the Configuration Manager
 * service, registering a JSON RPC handler while it is available.
 *
 */
public class Activator implements BundleActivator {

	private static Logger _logger = LoggerFactory.getLogger(Activator.class);

	private static final String REMOTE_EXPORTED_METHODS = "remote.exported.methods";
	private static final String SERVICE_EXPORTED_INTERFACES = "service.exported.interfaces";

	/**
	 * Static so JsonRpcHandler can reach it; null before start and again after stop.
	 */
	static ServiceTracker<ITechConsoleConfigManager, ITechConsoleConfigManager> techConsoleConfigMgrTracker = null;

	BundleContext bundleContext;
	/**
	 * JSON RPC handler registration
	 */
	private ServiceRegistration<JsonRpcHandler> jsonRpcHandlerRegistration;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		this.bundleContext = context;
		TechConsolePlugin webConsolePlugin = new TechConsolePlugin();
		webConsolePlugin.register(bundleContext);

		// Assigned before open(), because open() may call addingService at once for managers
		// already registered, and that callback checks this field before registering the handler.
		techConsoleConfigMgrTracker = new ServiceTracker<ITechConsoleConfigManager, ITechConsoleConfigManager>(bundleContext,
				ITechConsoleConfigManager.class.getName(), new ServiceTrackerCustomizer<ITechConsoleConfigManager, ITechConsoleConfigManager>() {

			@Override
			public ITechConsoleConfigManager addingService(ServiceReference<ITechConsoleConfigManager> reference) {
				ITechConsoleConfigManager techConsoleConfigService = bundleContext.getService(reference);

				if (null != techConsoleConfigMgrTracker) {
					registerJsonRpcHandler(techConsoleConfigService);
				}

				return techConsoleConfigService;
			}

			@Override
			public void modifiedService(ServiceReference<ITechConsoleConfigManager> reference, ITechConsoleConfigManager service) {

			}

			@Override
			public void removedService(ServiceReference<ITechConsoleConfigManager> reference, ITechConsoleConfigManager service) {
				// The tracker has already dropped this reference when this runs, so the handler
				// stays only if another manager is still tracked.
				removeJsonRpcHandler();
				bundleContext.ungetService(reference);

			}
		});
		techConsoleConfigMgrTracker.open();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		if (techConsoleConfigMgrTracker != null) {
			techConsoleConfigMgrTracker.close();
			techConsoleConfigMgrTracker = null;
		}
	}

	/**
	 * Registers at most one handler; calls while a registration exists do nothing. The PID and
	 * export properties come from JsonRpcHandler's constants, such as method names of the form
	 * TECHCONSOLE/listFiles.
	 */
	public final synchronized void registerJsonRpcHandler(ITechConsoleConfigManager techConsoleConfigService) {
		if (jsonRpcHandlerRegistration == null) {
			// Register the handler
			Hashtable<String, Object> props = new Hashtable<>();
			props.put(Constants.SERVICE_PID, JsonRpcHandler.SERVICE_PID);
			props.put(SERVICE_EXPORTED_INTERFACES, JsonRpcHandler.EXPORTED_INTERFACES);
			props.put(REMOTE_EXPORTED_METHODS, JsonRpcHandler.EXPORTED_METHODS);
			jsonRpcHandlerRegistration = bundleContext.registerService(JsonRpcHandler.class, new JsonRpcHandler(), props);

			if (_logger.isDebugEnabled()) {
				_logger.debug("JSON RPC handler registered.");
			}
		}

	}

	public final synchronized void removeJsonRpcHandler() {
		if (jsonRpcHandlerRegistration != null) {
			// getService() returns another tracked manager if there is one, in which case the
			// handler is kept.
			if (techConsoleConfigMgrTracker.getService() == null) {
				// Remove it.
				jsonRpcHandlerRegistration.unregister();
				jsonRpcHandlerRegistration = null;
				_logger.debug("JSON RPC handler removed.");
			}
		}
	}
}
