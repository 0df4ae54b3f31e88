/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): the
 * event fired when a job changes its state.
 */
package com.zalnoren.tee.execution.manager;

/**
 * A job changed its state ({@link Job#getState()}).
 */
public class JobStateEvent extends TestEvent {

    private final Job job;

    public JobStateEvent(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }
}
