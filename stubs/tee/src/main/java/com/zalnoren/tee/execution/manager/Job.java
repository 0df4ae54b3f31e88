/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): a job
 * that runs a project's test cases and writes a result folder with a summary.html.
 */
package com.zalnoren.tee.execution.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * One execution of a project. Its test cases run one after another with /bin/sh, each in its own
 * sub-folder of the result folder &lt;results&gt;/&lt;project&gt;/&lt;timestamp&gt;, output in output.log.
 */
public class Job implements Runnable {

    public static final int WAITING = 0;
    public static final int RUNNING = 1;
    /** The job has run to its end and has a result. */
    public static final int FINISHED = 2;
    /** The job was cancelled; it has no result. */
    public static final int CANCELED = 3;

    private static final String[] STATUS_NAMES = { "", "SKIPPED", "PASSED", "FAILED", "ERROR" };

    private final TestProjectItem project;
    private final File resultsRoot;
    private final TestEventListener notifier;
    private volatile int state = WAITING;
    private volatile boolean canceled;
    private volatile Process process;
    private TestResult result;

    /**
     * @param project the project to run
     * @param resultsRoot the folder under which the result folders are made
     * @param notifier told of each state change
     */
    public Job(TestProjectItem project, File resultsRoot, TestEventListener notifier) {
        this.project = project;
        this.resultsRoot = resultsRoot;
        this.notifier = notifier;
    }

    public TestProjectItem getProject() {
        return project;
    }

    public int getState() {
        return state;
    }

    /** @return the result once finished, <code>null</code> before or when cancelled */
    public synchronized TestResult getResult() {
        return result;
    }

    /** Cancels the job, stopping the running test case. */
    public void cancel() {
        canceled = true;
        Process p = process;
        if (p != null) {
            p.destroyForcibly();
        }
    }

    @Override
    public void run() {
        TestResult res = null;
        if (!canceled) {
            setState(RUNNING);
            try {
                res = runTestCases();
            } catch (IOException e) {
                System.out.println("[tee] job of " + project.getName() + " failed: " + e);
                res = new TestResult(TestResult.ERROR, null);
            }
        }
        synchronized (this) {
            result = canceled ? null : res;
        }
        setState(canceled ? CANCELED : FINISHED);
    }

    private void setState(int newState) {
        state = newState;
        notifier.handleEvent(new JobStateEvent(this));
    }

    private TestResult runTestCases() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        File dir = new File(new File(resultsRoot, project.getName()), stamp);
        if (!dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        TestCaseItem[] tcs = project.getTestCases();
        int[] statuses = new int[tcs.length];
        int worst = TestResult.SKIPPED;
        for (int i = 0; i < tcs.length && !canceled; i++) {
            statuses[i] = runTestCase(tcs[i], new File(dir, tcs[i].getName()));
            worst = Math.max(worst, statuses[i]);
        }
        writeSummary(dir, tcs, statuses, worst);
        return new TestResult(worst, dir.getAbsolutePath());
    }

    private int runTestCase(TestCaseItem tc, File dir) {
        dir.mkdirs();
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", new File(tc.getLocation()).getAbsolutePath());
        pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "output.log"));
        Map env = pb.environment();
        if (tc.getConfigLocation() != null) {
            env.put("TEE_CONFIG", tc.getConfigLocation());
        }
        Map conf = project.getConfiguration();
        if (conf != null) {
            for (Iterator it = conf.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                env.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        try {
            process = pb.start();
            if (canceled) {
                process.destroyForcibly();
            }
            return process.waitFor() == 0 ? TestResult.PASSED : TestResult.FAILED;
        } catch (IOException e) {
            return TestResult.ERROR;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            canceled = true;
            return TestResult.ERROR;
        } finally {
            process = null;
        }
    }

    /* the layout that the logs page parses: status id line, one line, name line, two lines, status line */
    private void writeSummary(File dir, TestCaseItem[] tcs, int[] statuses, int worst) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "summary.html")),
                StandardCharsets.UTF_8)) {
            w.write("<html>\n<head><title>Summary of " + esc(project.getName()) + "</title></head>\n<body>\n<table>\n");
            w.write("<tr id=\"project.status\">\n<td>\n" + esc(project.getName()) + " status\n</td>\n<td>\n");
            w.write("<B><span>" + STATUS_NAMES[worst] + "</span></B>\n</td>\n</tr>\n");
            for (int i = 0; i < tcs.length; i++) {
                String name = esc(tcs[i].getName());
                String st = statuses[i] == 0 ? "NOT RUN" : STATUS_NAMES[statuses[i]];
                w.write("<tr><td><a href=\"" + name + "/output.log\">" + name + "</a></td><td>" + st + "</td></tr>\n");
            }
            w.write("</table>\n</body>\n</html>\n");
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
