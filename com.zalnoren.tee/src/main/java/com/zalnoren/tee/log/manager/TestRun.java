/*
 * Describes one run folder under a project folder: its name, its folder name as timestamp, and a
 * viewer URL for its summary.html. Status comes from summary.html, which the first getter that
 * finds status null parses lazily. matches and TestRunComparator read these getters, so filtering
 * or sorting by status triggers that read.
 */
package com.zalnoren.tee.log.manager;

import com.zalnoren.tee.log.manager.impl.URLPathEncoder;
import com.zalnoren.tee.log.manager.impl.Utility;
import com.zalnoren.tee.remote.impl.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

/**
 * Represents a test run.
 * 
 */
public final class TestRun {
    
	public static final String INVALID_URL = "INVALID";
	
    private static final String UNKNOWN_STATUS = "Unknown";
    private static final String UNKNOWN_STATUS_HTML = "<B><span>Unknown</span></B>";
    private static final String SUMMARY = "summary.html";
    private static final String STATUS_ID = "project.status";
    
    private final File location;
    private String name;
	private TestProject testProject;
	private final String timeStamp;
	private String timeStampURL;
	private String status;
	private String statusHTML;
	
	public TestRun(TestProject project, File location) {
		this.name = project.getName();
		this.testProject = project;
		this.location = location;
		this.timeStamp = location.getName();
		this.timeStampURL = getSummaryFramePath(location);
		
		// If it's a System Test, look for the actual projects.
		if (project.isSystem()) {
			// A system project's run folder should hold exactly one test case folder, whose name
			// then replaces the project name; with zero or several folders the project name stays.
			File[] testCases = Utility.listDirs(location);
			if (testCases.length == 1) {
				name = testCases[0].getName();
			}
		}
	}
	
	public String getName() {
		return name; 
	}
	
	public TestProject getTestProject() {
		return testProject;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public String getTimeStampURL() {
		// parseSummary never leaves status null, so the file is read once per instance.
		if (status == null) {
			parseSummary();
		}
		return timeStampURL;
	}
	
	public String getStatus() {
		if (status == null) {
			parseSummary();
		}
		return status;
	}
	
	public String getStatusHTML() {
		if (status == null) {
			parseSummary();
		}
		return statusHTML;
	}
	
	/**
	 * Checks whether the name or the timestamp of the run,
	 * and its status, match the specified filters.
	 * 
	 * @param nameFilter filter for the name
	 * @param timestampFilter filter for the timestamp
	 * @param statusFilter filter for the status
	 * @return <code>true</code> if the run matches the filters
	 */
	public boolean matches(String nameFilter, String timestampFilter, 
			String statusFilter) {
		// A null or empty filter counts as a match, so the name-or-timestamp part passes whenever
		// either of those filters is empty; matching is a case-sensitive substring search.
		return (nameMatches(nameFilter) || timestampMatches(timestampFilter))
										&& statusMatches(statusFilter);
	}
	
	private boolean nameMatches(String nameFilter) {
	    if (nameFilter != null && nameFilter.length() > 0) {
	        return getName().indexOf(nameFilter) != -1;
	    }
	    
	    return true;
	}
	
	private boolean timestampMatches(String timestampFilter) {
	    if (timestampFilter != null && timestampFilter.length() > 0) {
	        return getTimeStamp().indexOf(timestampFilter) != -1;
	    }
	    
		return true;
	}
	
	private boolean statusMatches(String statusFilter) {
	    if (statusFilter != null && statusFilter.length() > 0) {
	        return getStatus().indexOf(statusFilter) != -1;
	    }
	    
		return true;
	}
	
	private void parseSummary() {
		// Default values.
		status = UNKNOWN_STATUS;
		statusHTML = UNKNOWN_STATUS_HTML;
		
		File summary = new File(location, SUMMARY);
		if (!summary.exists()) {
			timeStampURL = INVALID_URL;
			Activator.warning("Unable to locate " 
					+ SUMMARY + " inside directory:" 
					+ location, null);
			return;
		}
		
		// WARN: If markup or file of the template is changed this method will break.
		String name = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(summary)));
			String line = null;
			while ((line = br.readLine()) != null) {
				// Expects a fixed layout after the project.status line: one skipped line, a line
				// containing "status", two skipped lines, then the status markup.
				if (line.indexOf(STATUS_ID) != -1) {
					br.readLine(); 
					line = br.readLine();
					name = line.trim();
					// Without "status", substring gets -1 and throws; an early end of file makes
					// readLine return null and trim throw. Both are caught below, which keeps the
					// defaults.
					name = name.substring(0, name.indexOf("status"));
					// Skip two lines.
					br.readLine();
					br.readLine();
					
					statusHTML = br.readLine().trim();
					parseStatus();
					break;
				}
			}
		} catch (IOException | RuntimeException e) {
			Activator.debug("Failed to parse project summary:" 
					+ summary.toString(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Takes the text between the tag that holds the first '/' and the '>' before it. For
	 * "<B><span>Unknown</span></B>", '/' is at 17, right backs up to the '<' at 16 and left stops
	 * at the '>' at 8, giving substring(9, 16), "Unknown". Without a '/', right is -1 and status
	 * is kept.
	 */
	private void parseStatus() {
		if (statusHTML == null) {
			return;
		}
		
		int right = statusHTML.indexOf('/');
		while (right > 0
				&& statusHTML.charAt(right) != '<') {
			right--;
		}
		
		int left = right;
		while (left > 0
				&& statusHTML.charAt(left) != '>') {
			left--;
		}
		
		if (right > ++left) {
			status = statusHTML.substring(left, right);
		}
	}

	public static String getSummaryFramePath(File testRunDir) {
		return getLogFilePath(new File(testRunDir, SUMMARY));
	}
	
	/**
	 * Builds a viewer link: backslashes become '/', the projects root's length is cut off, a
	 * leading '/' is ensured, "/tests" is prepended, the path is encoded, then the whole is
	 * form-encoded. Root "/logs" and file "/logs/P1/run 1/summary.html" yield
	 * testurl=%2Ftests%2FP1%2Frun%25201%2Fsummary.html.
	 */
	public static String getLogFilePath(File logsFile) {
		if (!logsFile.exists()) {
			return INVALID_URL;
		}

		String location;
		try {
			location = logsFile.getCanonicalPath().replace('\\', '/');
		} catch (IOException e) {
			Activator.debug("Failed to get logs dir location " + logsFile, e);
			return INVALID_URL;
		}
		
		// Rewrite the location. Show it as if inside docroot
		location = location.substring(LogsManager
				.getProjectsRoot().length());
		if (location.charAt(0) != '/') {
			location = '/' + location;
		}
		location = URLPathEncoder.encodePath("/tests" + location);
		return "/tee/manager/viewsummary.html?"
			+ "testurl=" + URLEncoder.encode(location);
	}
	
}
