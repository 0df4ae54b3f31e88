package com.zalnoren.tee.log.manager;

import com.zalnoren.tee.log.manager.impl.Utility;
import com.zalnoren.tee.remote.impl.Activator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that encapsulates information about past test
 * runs.
 * 
 */
public final class LogsManager {
	
	/** 
	 * A directory that contains the logs from
	 * all projects executed.
	 */
    private static String projectsRoot;
	
	/** Clears the logs */
	public static final String CLEAR_ACTION = "clear";
	
	static {
		String location = com.zalnoren.tee.remote.impl.Activator.getLogsPath();
		File dir = new File(location);
		try {
			projectsRoot = dir.getCanonicalPath();
		} catch (IOException e) {
			Activator.error("Invalid TEE logs root directory: " 
					+ location, e);
		}
	}
	
    private LogsManager() {}
	
	public static String getProjectsRoot() {
		return projectsRoot;
	}
	
	public static List getTestRuns() {
		File[] projectDirs = getProjectsDirs();
		ArrayList testRuns = new ArrayList();
	
		TestProject[] testProjects = new TestProject[projectDirs.length];
		for (int i = 0; i < testProjects.length; i++) {
			File[] testRunsLocations = Utility.listDirs(projectDirs[i]);
			TestProject tp = new TestProject(projectDirs[i]);
			for (int j = 0 ; j < testRunsLocations.length; j++) {
				TestRun tr = new TestRun(tp, testRunsLocations[j]);
				testRuns.add(tr);
			}
		}
		
		return testRuns;
	}
	
	/**
	 * Executes an action. The only supported action right now 
	 * is CLEAR_ACTION that clears all previous runs. Other
	 * action names are ignored.
	 * 
	 * @param actionName the name of the action to be exceuted. 
	 * @throws IllegalArgumentException if the action name
	 * is <code>null</code>.
	 */
	public static void doAction(String actionName) throws Exception {
		if (actionName == null) {
			Activator.error("Action name is missing!", null);
			throw new IllegalArgumentException("actionName");
		}
		
		if (CLEAR_ACTION.equals(actionName)) {
			File[] projectDirs = getProjectsDirs();
			for (int i = 0; i < projectDirs.length; i++) {
				if (!Utility.deleteDir(projectDirs[i])) {
					Activator.warning("Failed to remove directory" 
							+ projectDirs[i], null);
					throw new Exception("Clear operation failed");
				}
			}
		}
	}
	
	private static File[] getProjectsDirs() {
		if (projectsRoot == null) {
			return new File[0];
		}
		
		File dir = new File(projectsRoot);
		if (!dir.exists()) {
			Activator.debug("Tee logs root directory \"" + dir + "\" " 
						+ "does not exist!", null);
			return new File[0];
		}
		
		return Utility.listDirs(dir);
	}
    
}
