/*
 * Wraps a project log folder by its folder name; any name containing "SystemProject" anywhere, not
 * only as a prefix, counts as a system project.
 */
package com.zalnoren.tee.log.manager;

import java.io.File;

/**
 * Represents a project for which tests were exceuted.
 * 
 */
public final class TestProject {
	
    private final String name;
    
    private static final String SYSTEM_PROJECT = "SystemProject";
    
    TestProject(File locationFile) {
    	this.name = locationFile.getName();
    }
    
    public String getName() {
    	return name;
    }
    
    public boolean isSystem() {
    	return (name.indexOf(SYSTEM_PROJECT) != -1);
    }
	
}
