/*
 * Stand-in for the IDE builder tool's BundleModel (com.zalnoren.tools.builder.model), which no registry serves:
 * a bundle component of an image, named by its symbolic name.
 */
package com.zalnoren.tools.builder.model;

public class BundleModel extends ComponentModel {

    private final String version;

    public BundleModel(String symbolicName, String version) {
        super(symbolicName);
        this.version = version;
    }

    public String getSymbolicName() {
        return getName();
    }

    public String getVersion() {
        return version;
    }
}
