/*
 * Reacts to job state events. When a job is FINISHED and its result has a location, it turns that
 * location's summary.html into the viewer URL from TestRun.getLogFilePath. That URL is posted as
 * an OSGi event on topic tee/project/finished under the key test.path.
 */
package com.zalnoren.tee.log.manager.impl;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.log.manager.TestRun;
import com.zalnoren.tee.remote.impl.Activator;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.Event;

/**
 * Listens for job state events and posts an event with the path
 * of the summary of each finished project.
 * 
 */
public final class TestExecutionListener implements TestEventListener {
	
	private static final String TEST_URL_PATH = "test.path";
	private static final String PROJECT_FINISHED_TOPIC = "tee/project/finished";
    private static final String SUMMARY = "summary.html";
	
	/* (non-Javadoc)
	 * @see com.zalnoren.tee.execution.manager.TestEventListener#handleEvent(com.zalnoren.tee.execution.manager.TestEvent)
	 */
	public void handleEvent(TestEvent event) {
		// Other event types, and jobs in any state other than FINISHED, are ignored.
		if (event instanceof JobStateEvent) {
			Job job = ((JobStateEvent)event).getJob();
			
			if (job.getState() == Job.FINISHED) {
				TestResult result = job.getResult();
				String resultLocation = result.getLocation();
				if (resultLocation != null) {
					File resultFile = new File(resultLocation, SUMMARY);
					postTestLogPathEvent(PROJECT_FINISHED_TOPIC, resultFile);
				}
			}
		}
	}
	
	private static void postTestLogPathEvent(String topic, File logPath) {
		String remoteFilePath = TestRun.getLogFilePath(logPath);
		// No event is posted when summary.html is missing or its path cannot be resolved, because
		// getLogFilePath then returns INVALID_URL.
		if (!TestRun.INVALID_URL.equals(remoteFilePath)) {
			// Sized for the single property.
			Dictionary props = new Hashtable(1, 1.0f);
			props.put(TEST_URL_PATH, remoteFilePath);
			Activator.postEvent(new Event(topic, props));
		}
	}

}
