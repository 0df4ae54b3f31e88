/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): an
 * event of the test execution.
 */
package com.zalnoren.tee.execution.manager;

/**
 * An event of the test execution.
 */
public class TestEvent {

    private final long time = System.currentTimeMillis();

    /** @return when the event happened (ms) */
    public long getTime() {
        return time;
    }
}
