/*
 * Stand-in for the test execution manager's API (outside code, no registry serves it): a
 * test case: a shell script file.
 */
package com.zalnoren.tee.execution.manager;

import java.io.File;

/**
 * A test case: a file ending in {@value #EXTENSION}, run with /bin/sh; exit code 0 passes.
 */
public class TestCaseItem {

    /** The ending of test case files. */
    public static final String EXTENSION = ".tc";

    private final String location;
    private final String configLocation;

    public TestCaseItem(String location, String configLocation) {
        this.location = location;
        this.configLocation = configLocation;
    }

    /** @return the test case file */
    public String getLocation() {
        return location;
    }

    /** @return the config file handed to the test case as TEE_CONFIG, or <code>null</code> */
    public String getConfigLocation() {
        return configLocation;
    }

    /** @return the file name without its ending */
    public String getName() {
        String name = new File(location).getName();
        return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }
}
