/*
 * An Eclipse workbench action that points the builder tooling at an OSGi runtime and records a
 * version for it. When run, it takes the current runtime location. If no location is set, or a
 * reset is forced, it uses a "runtime" directory inside the plugin folder instead. The location
 * then goes to handleReload, which creates a builder, makes it the default and saves the bundle
 * version in instance preferences. init must be called before run, because dialogs and builder
 * creation use the shell of the stored window.
 */
package com.ge.predixsdk.branding.actions;

import com.ge.predixsdk.branding.Activator;
import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ui.UIHelper;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.osgi.service.prefs.Preferences;

public class LoadRuntimeAction implements IWorkbenchWindowActionDelegate {
    private IWorkbenchWindow window;
    /**
     * When true, run ignores any stored location and switches to the bundled runtime folder if one
     * exists.
     */
    private boolean forceReset = false;
    
    /** The location of the runtime folder */
    private static final String RUNTIME_FOLDER = "runtime";

    @Override
    public void run(IAction action) {
        
        String location = BuilderCore.getCurrentRuntimeLocation();

		// An empty location is treated like null. If the bundled folder is missing, location keeps
		// its previous value, including the existing location when a reset is forced.
		if(isForceReset() || location == null || location.length() == 0) { // reset if forced or location is not set

			// get the folder where the plugin is
            final Path folder = Activator.getDefault().getPluginFolder();
            // NOFOLLOW_LINKS makes a symbolic link to a directory fail this test, and the same
            // holds for the runtime folder below.
            if (folder != null && Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {

                final Path mcfResources = folder.resolve(RUNTIME_FOLDER);
                if (Files.isDirectory(mcfResources, LinkOption.NOFOLLOW_LINKS) && Files.exists(mcfResources)) {

                    // yes, the runtime folder is in this plugin
                    location = mcfResources.toString();
                    Activator.getDefault().logInfo(new StringBuilder("Setting location of runtime to:").append(location).toString());
                }
            }
		}

		// load.
		handleReload(location);
	}

	/**
	 * Creates a builder for the given runtime location, makes it the default and stores the runtime version.
	 */
	private void handleReload(String location) {
		// An empty string still passes this test. Any exception from creating the builder is shown
		// in a dialog and also logged.
		if (location != null) { // is it valid
            try {
                ImageBuilder newBuilder = UIHelper.createBuilder(this.window.getShell(), location, true);

				BuilderCore.setDefaultBuilder(newBuilder);
				BuilderCore.fireRefreshCertificateInfo();
				
				// store the version of the runtime
				Preferences config = InstanceScope.INSTANCE.getNode("com.ge.predixsdk.branding");
				String thisVersion = Activator.getDefault().getBundle().getVersion().toString();
				
				// get the runtime node
				Preferences runtime = config.node(RUNTIME_FOLDER);
				// The value stored is this branding bundle's version, not the runtime's, and it
				// goes under the child node "runtime" with the key "version".
				runtime.put("version", thisVersion);
                try {
                    // A failed save is only logged, so the new default builder stays in place even
                    // when the version is not persisted.
                    config.flush();
                } catch (Exception e) {
                    Activator.getDefault().logError("Failed to save runtime preference.", e);
                }
				
            } catch (Exception e) {
                MessageDialog.openInformation(this.window.getShell(), "OSGi Runtime", new StringBuilder("Failed to set the OSGi runtime location. Error=").append(e.getLocalizedMessage()).toString());
                Activator.getDefault().logError("Failed to set the OSGi runtime location.", e);
            }

		}
	}

    @Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public boolean isForceReset() {
		return forceReset;
	}

	public void setForceReset(boolean forceReset) {
		this.forceReset = forceReset;
	}

}
