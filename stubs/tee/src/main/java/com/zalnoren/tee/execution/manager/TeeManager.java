/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): the
 * service that lists and runs test projects. Implemented by impl.TeeManagerImpl.
 */
package com.zalnoren.tee.execution.manager;

/**
 * Lists the test projects and test cases under its projects folder and runs them, one job at a time.
 */
public interface TeeManager {

    /** @return the projects: the folders directly under the projects folder */
    TestProjectItem[] listProjects();

    /** @return the test cases (files ending in {@value TestCaseItem#EXTENSION}) of all projects */
    TestCaseItem[] listTestCases();

    /** @param location the project folder */
    TestProjectItem createProject(String location);

    /** @param testCases the test cases of a project made of them alone (a system project) */
    TestProjectItem createProject(TestCaseItem[] testCases);

    /**
     * @param location the test case file
     * @param configLocation a config file handed to the test case (may be <code>null</code>)
     */
    TestCaseItem createTestCase(String location, String configLocation);

    /** Queues the project for execution. @return its job */
    Job execute(TestProjectItem project);

    /** @return the running job, or <code>null</code> */
    Job getCurrentJob();

    void addListener(TestEventListener listener);

    void removeListener(TestEventListener listener);
}
