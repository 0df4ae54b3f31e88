/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): a
 * test project.
 */
package com.zalnoren.tee.execution.manager;

import java.util.Map;

/**
 * A test project: a name, its test cases and the configuration they run with.
 */
public class TestProjectItem {

    private final String name;
    private final String location;
    private final TestCaseItem[] testCases;
    private Map configuration;

    public TestProjectItem(String name, String location, TestCaseItem[] testCases) {
        this.name = name;
        this.location = location;
        this.testCases = testCases;
    }

    public String getName() {
        return name;
    }

    /** @return the project folder, or <code>null</code> for a project made of test cases */
    public String getLocation() {
        return location;
    }

    public TestCaseItem[] getTestCases() {
        return testCases;
    }

    /** @param configuration entries handed to each test case as environment variables (may be <code>null</code>) */
    public void setConfiguration(Map configuration) {
        this.configuration = configuration;
    }

    public Map getConfiguration() {
        return configuration;
    }
}
