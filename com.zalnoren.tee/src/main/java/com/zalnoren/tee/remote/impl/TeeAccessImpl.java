/*
 * Adapts the TeeManager to the string-based TeeAccess interface that Activator registers. The list
 * methods turn manager items into their location strings. The execute methods build a
 * TestProjectItem, attach the caller's configuration, add a per-run ExecutionCallback and start
 * execution. Each callback waits for its own project's job to finish or be canceled, removes
 * itself, and posts an event carrying the result status and, when known, the result location.
 * Activator.postEvent returns silently when the activator is stopped or no EventAdmin is tracked,
 * so such an event can go undelivered.
 */
package com.zalnoren.tee.remote.impl;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.remote.TeeAccess;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.event.Event;

public final class TeeAccessImpl implements TeeAccess {

    private final TeeManager manager;

    public TeeAccessImpl(TeeManager manager) {
        this.manager = manager;
    }

    public String[] listProjects() {
        // The output array keeps the manager's order index for index, and an empty manager list
        // gives an empty array.
        TestProjectItem [] projects = manager.listProjects();
        String [] projectLocs = new String[projects.length];
        for (int i = 0; i < projects.length; i++) {
            projectLocs[i] = projects[i].getLocation();
        }
        
        return projectLocs;
    }
    
    public String[] listTestCases() {
        TestCaseItem[] tc = manager.listTestCases();
        String [] tcLocs = new String [ tc.length ];
        
        for ( int i = 0; i < tc.length; i++) {
            tcLocs[i] = tc[i].getLocation();
        }
        
        return tcLocs;
        
    }

    public void executeProject(String projectLocation, Map configuration) {
        TestProjectItem tpi = manager.createProject(projectLocation);
        tpi.setConfiguration( configuration);
        // The callback is added before execute, so it is already listening when the job's end
        // event is produced; it removes itself once its own project ends.
        manager.addListener(new ExecutionCallback( tpi));
        manager.execute(tpi);
    }
    
    public void executeTestCase(String tcLocation, String configLocation, Map configuration) {
        TestCaseItem tci = manager.createTestCase(tcLocation, configLocation);
        // A single test case is wrapped in a one-element project, so it takes the same
        // configuration, execution and callback matching path as executeProject.
        TestProjectItem tpi = manager.createProject( new TestCaseItem[] { tci});
        tpi.setConfiguration( configuration);
        manager.addListener( new ExecutionCallback( tpi));
        manager.execute(tpi);
        
    }
    
    public void terminate() {
        // Only the manager's current job is canceled; with no current job the call does nothing.
        Job job = manager.getCurrentJob();
        if ( job != null) {
            job.cancel();
        }
    }
    
    private final class ExecutionCallback implements TestEventListener {
        
        private static final String TEST_URL_PATH = "test.path";
        private static final String TEST_RESULT = "test.result";

        private final static String     REMOTE_TEE_EVENT_TOPIC =   "com/zalnoren/tee/remote";
        private final static String     EVENT_TYPE_KEY =                "execution";
        private final static int        EVENT_TYPE_EXECUTION_FINISHED_CALLBACK = 1000;

        private final TestProjectItem theProject;
        ExecutionCallback( TestProjectItem project) {
            this.theProject = project;
        }
        
        public void handleEvent(TestEvent event) {
            if (!(event instanceof JobStateEvent)) {
                return;
            }
            Job job = ((JobStateEvent)event).getJob();
            if (job.getState() == Job.FINISHED || job.getState() == Job.CANCELED) {
                // The identity comparison ties the callback to the exact TestProjectItem created
                // for this run, so jobs of other projects ending leave it registered.
                if (this.theProject != job.getProject()) {
                    return;
                }
                //publish event
                manager.removeListener( this);
                // Holds at most three entries: the execution type 1000, the result name and, when
                // present, the result location. Hashtable rejects null values, which is why the
                // location is only put after its null checks.
                Dictionary detailsCopy = new Hashtable( 3, 1);
                detailsCopy.put( EVENT_TYPE_KEY, new Integer( EVENT_TYPE_EXECUTION_FINISHED_CALLBACK));
                TestResult result = job.getResult();
                detailsCopy.put( TEST_RESULT, getResult( result));
                if (result != null) {
                    String resultLocation=  result.getLocation();
                    if (resultLocation != null) {
                        detailsCopy.put( TEST_URL_PATH, resultLocation);
                    }
                }
                // post event
                Activator.postEvent( new Event( REMOTE_TEE_EVENT_TOPIC, detailsCopy));
            }
        }
        
        /**
         * A null result maps to CANCELED and any unlisted status to UNKNOWN; for example, a FAILED
         * status puts "FAILED" under test.result.
         */
        private String getResult( TestResult result) {
            if ( result == null) {
                // a job without result is reported as canceled
                return "CANCELED";
            }
            switch (result.getStatus()) {
                case TestResult.SKIPPED:
                    return "SKIPPED";
                case TestResult.PASSED:
                    return "PASSED";
                case TestResult.FAILED:
                    return "FAILED";
    
                case TestResult.ERROR:
                    return "ERROR";
                    
                case TestResult.UNKNOWN:
                    return "UNKNOWN";
                default:
                    return "UNKNOWN";
                }
        }
        
    }//end of ExecutionCallback
}
