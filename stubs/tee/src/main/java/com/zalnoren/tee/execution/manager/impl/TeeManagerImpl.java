/*
 * Stand-in for the test execution manager service (outside code, no registry serves it): lists the
 * projects and test cases under a folder and runs them as jobs, one at a time.
 */
package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEvent;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

/**
 * The TeeManager service. Configuration (PID com.zalnoren.tee.execution.manager):
 * <code>projects.dir</code> (default: framework property tee.projects.dir, else tee/projects) and
 * <code>results.dir</code> (default: framework property tee.sa.osgi.base.logs, the folder the logs page serves,
 * else ../../../tee/sa/logs).
 */
@Component(name = "com.zalnoren.tee.execution.manager", provide = TeeManager.class)
public class TeeManagerImpl implements TeeManager, TestEventListener {

    /** The name of projects made of test cases alone. */
    public static final String SYSTEM_PROJECT = "SystemProject";

    private final List<TestEventListener> listeners = new CopyOnWriteArrayList<>();
    private ExecutorService executor;
    private File projectsDir;
    private File resultsDir;
    private volatile Job current;

    @Activate
    public void activate(ComponentContext ctx) {
        Dictionary<?, ?> props = ctx.getProperties();
        BundleContext bc = ctx.getBundleContext();
        projectsDir = new File(value(props, "projects.dir", bc, "tee.projects.dir", "tee/projects"));
        resultsDir = new File(value(props, "results.dir", bc, "tee.sa.osgi.base.logs", "../../../tee/sa/logs"));
        executor = Executors.newSingleThreadExecutor();
    }

    @Deactivate
    public void deactivate() {
        Job job = current;
        if (job != null) {
            job.cancel();
        }
        executor.shutdownNow();
    }

    private static String value(Dictionary<?, ?> props, String key, BundleContext bc, String fwKey, String def) {
        Object v = props != null ? props.get(key) : null;
        if (v == null && bc != null) {
            v = bc.getProperty(fwKey);
        }
        return v != null ? v.toString() : def;
    }

    @Override
    public TestProjectItem[] listProjects() {
        File[] dirs = projectsDir.listFiles(File::isDirectory);
        if (dirs == null) {
            return new TestProjectItem[0];
        }
        Arrays.sort(dirs);
        TestProjectItem[] res = new TestProjectItem[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            res[i] = createProject(dirs[i].getAbsolutePath());
        }
        return res;
    }

    @Override
    public TestCaseItem[] listTestCases() {
        List<TestCaseItem> res = new ArrayList<>();
        for (TestProjectItem p : listProjects()) {
            res.addAll(Arrays.asList(p.getTestCases()));
        }
        return res.toArray(new TestCaseItem[0]);
    }

    @Override
    public TestProjectItem createProject(String location) {
        File dir = new File(location);
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().endsWith(TestCaseItem.EXTENSION));
        if (files == null) {
            throw new IllegalArgumentException("No project folder: " + location);
        }
        Arrays.sort(files);
        TestCaseItem[] tcs = new TestCaseItem[files.length];
        for (int i = 0; i < files.length; i++) {
            tcs[i] = new TestCaseItem(files[i].getAbsolutePath(), null);
        }
        return new TestProjectItem(dir.getName(), dir.getAbsolutePath(), tcs);
    }

    @Override
    public TestProjectItem createProject(TestCaseItem[] testCases) {
        return new TestProjectItem(SYSTEM_PROJECT, null, testCases);
    }

    @Override
    public TestCaseItem createTestCase(String location, String configLocation) {
        if (!new File(location).isFile()) {
            throw new IllegalArgumentException("No test case file: " + location);
        }
        return new TestCaseItem(new File(location).getAbsolutePath(), configLocation);
    }

    @Override
    public Job execute(TestProjectItem project) {
        Job job = new Job(project, resultsDir, this);
        executor.execute(() -> {
            current = job;
            try {
                job.run();
            } finally {
                current = null;
            }
        });
        return job;
    }

    @Override
    public Job getCurrentJob() {
        return current;
    }

    @Override
    public void addListener(TestEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(TestEventListener listener) {
        listeners.remove(listener);
    }

    /** Hands a job's event to the listeners. */
    @Override
    public void handleEvent(TestEvent event) {
        for (TestEventListener l : listeners) {
            try {
                l.handleEvent(event);
            } catch (RuntimeException e) {
                System.out.println("[tee] listener failed: " + e);
            }
        }
    }
}
