/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): the
 * listener of test execution events.
 */
package com.zalnoren.tee.execution.manager;

/**
 * Told of the events of the test execution.
 */
public interface TestEventListener {

    void handleEvent(TestEvent event);
}
