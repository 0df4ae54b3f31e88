package com.zalnoren.tee.remote;

import java.util.Map;

/**
 * Remote access to the test execution of the TEE manager.
 */
public interface TeeAccess {
    /**
     * Returns an array of strings that describes the locations of all projects
     * that are accessible by System agent. 
     * 
     * @return an array of strings that describes the locations of all projects
     * that are accessible by System agent. 
     */
    public String[] listProjects();
    
    /**
     * Executes project that is in given project location.
     * @param projectLocation the project's location
     * @param configuration the test configuration 
     */
    public void executeProject(String projectLocation, Map configuration);
    
    /**
     * Executes test case that is in given test case location.
     * @param tcLocation the test case location
     * @param configLocation the config that should be used
     * @param configuration the test configuration
     */
    public void executeTestCase(String tcLocation, String configLocation, Map configuration);

    /**
     * Terminates the current job
     */
    public void terminate();
    
    /**
     * Returns an array of strings that describes the locations of all test cases
     * that are accessible by System agent. 
     * @return an array of strings that describes the locations of all test cases
     * that are accessible by System agent. 
     */
    public String[] listTestCases();

}
