/*
 * At early workbench startup, reads this bundle's version, the version stored in instance
 * preferences, and the current BuilderCore runtime location. If the location is null or empty, or
 * the two versions differ, it moves to the display thread and opens the SDK perspective in the
 * active window. It then schedules a workspace job that, after a delay, runs LoadRuntimeAction
 * back on the UI thread. Every failure is logged rather than thrown.
 */
package com.ge.predixsdk.branding;

import com.ge.predixsdk.branding.actions.LoadRuntimeAction;
import com.zalnoren.tools.builder.BuilderCore;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.osgi.service.prefs.Preferences;

public class Startup implements IStartup {

    /**
     * Fallback delay in milliseconds, used when Startup_Delay does not parse as an integer.
     */
    private static final int DEFAULT_DELAY = 1000;

    @Override
    public void earlyStartup() {
        try {
            // reference to the Predix preferences node
            Preferences preferences = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);

            // A missing key gives a null storedVersion, which counts as a mismatch and triggers
            // the load.
            Preferences runtimeNode = preferences.node(Activator.VERSION_NODE_PREF);
            String currentVersion = Activator.getDefault().getBundle().getVersion().toString();
            String storedVersion = runtimeNode.get(Activator.VERSION_KEY_PREF, null);

            // get the current BuilderCore runtime location
            String runtime = BuilderCore.getCurrentRuntimeLocation();
            // Example: a runtime of "/opt/rt" with a stored "1.0.0" and a current "1.0.1" triggers
            // the load. A matching version with an empty runtime also triggers it.
            if ((runtime == null || runtime.length() == 0) || (storedVersion == null
                    || !storedVersion.equals(currentVersion))) {
                IWorkbench workbench = PlatformUI.getWorkbench();
                // earlyStartup runs off the UI thread, so the perspective switch and window lookup
                // are posted to the display thread.
                workbench.getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                        // With no active window, nothing happens: the perspective is not opened
                        // and no job is scheduled.
                        if (window != null) {
                            try {
                                workbench.showPerspective("com.ge.predixsdk.branding.SDKPerspective", window);
                            } catch (WorkbenchException wbe) {
                                // A failed perspective switch is only logged, and the load job is
                                // still scheduled.
                                Activator.getDefault().logError("Failed to set to Predix perspective.", wbe);
                            }
     
                            // schedule the load job after a delay
                            WorkspaceJob loadJob = new WorkspaceJob(NLSMessages.Startup_WorkspaceJob) {
                                @Override
                                public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
                                    runLoadAction();
                                    
                                    return Status.OK_STATUS;
                                }
                            };
                         
                            loadJob.schedule(getDelay());
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            Activator.getDefault().logError("Failed to set the OSGi runtime location.", ex);
        }
    }
	
	protected int getDelay() {
	    try {
	        // Example: "2000" gives 2000 ms. A null or non-numeric value throws
	        // NumberFormatException and falls back to 1000.
	        return Integer.parseInt(NLSMessages.Startup_Delay);
	    } catch (NumberFormatException nfe) {
	        return DEFAULT_DELAY;
	    }
	}
	
	protected void runLoadAction() {
       try {
           IWorkbench workbench = PlatformUI.getWorkbench();
           // syncExec blocks the job thread until the action has run on the UI thread.
           workbench.getDisplay().syncExec(new Runnable() {

               @Override
               public void run() {
                   IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                   // When no window is active at the moment the job runs, the first open window is
                   // used. The window stays null if there are none.
                   if (window == null && workbench.getWorkbenchWindowCount() > 0) {
                       window = workbench.getWorkbenchWindows()[0];
                   }
                   LoadRuntimeAction loadAction = new LoadRuntimeAction();
                   loadAction.setForceReset(true);
                   loadAction.init(window);
                   loadAction.run(null);
               }
           });
   
       } catch (Throwable ex) {
           Activator.getDefault().logError("Failed to set the OSGi runtime location.", ex);
       }
    }
}
