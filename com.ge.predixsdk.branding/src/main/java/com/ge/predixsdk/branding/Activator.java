/*
 * Runs the plugin's lifecycle and keeps the started instance in a static field, so getDefault
 * gives null before start and after stop. It also gives other classes image descriptors from this
 * plugin, the absolute install path of the bundle, and INFO or ERROR entries in the plugin log.
 * The two preference constants name the node and key where Startup looks for a stored bundle
 * version.
 */
package com.ge.predixsdk.branding;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ge.predixsdk.branding"; //$NON-NLS-1$
	public static final String VERSION_NODE_PREF = "runtime";
	public static final String VERSION_KEY_PREF = "version";

	// The shared instance
	private static Activator plugin;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after super.start succeeds, so getDefault never returns a
		// half-started plugin.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The field is cleared before super.stop, so callers that run during or after shutdown get
		// null.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
    /**
     * If locating the bundle file fails, the error is logged and the method returns whatever path
     * was set so far, which may be null.
     */
    public Path getPluginFolder() {
        Path path = null;
        try {
            File pluginFile = FileLocator.getBundleFile(getBundle());
            path = pluginFile.toPath();
            path = path.normalize().toAbsolutePath();
        } catch (Exception e) {
            logError("Could not get installation directory of the branding plugin. Path=" + path, e);
        }
        return path;
    }

    public void logInfo(String message) {
        logInfo(message, null);
    }

    public void logInfo(String message, Throwable t) {
        // Both log methods use IStatus.OK as the status code; only the severity tells INFO entries
        // from ERROR entries.
        getLog().log(new Status(IStatus.INFO, PLUGIN_ID, IStatus.OK, message, t));
    }

    public void logError(String message) {
        logError(message, null);
    }

    public void logError(String message, Throwable t) {
        getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, message, t));
    }
    
}
