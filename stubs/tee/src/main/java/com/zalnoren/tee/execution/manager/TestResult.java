/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): the
 * result of a job.
 */
package com.zalnoren.tee.execution.manager;

/**
 * The result of a finished job: its status and the folder holding its summary.html and logs.
 */
public class TestResult {

    public static final int SKIPPED = 1;
    public static final int PASSED = 2;
    public static final int FAILED = 3;
    public static final int ERROR = 4;
    public static final int UNKNOWN = Integer.MAX_VALUE;

    private final int status;
    private final String location;

    public TestResult(int status, String location) {
        this.status = status;
        this.location = location;
    }

    public int getStatus() {
        return status;
    }

    /** @return the result folder */
    public String getLocation() {
        return location;
    }
}
