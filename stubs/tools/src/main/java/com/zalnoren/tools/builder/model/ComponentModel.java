/*
 * Stand-in for the IDE builder tool's ComponentModel (com.zalnoren.tools.builder.model), which no registry serves:
 * one component of an image description.
 */
package com.zalnoren.tools.builder.model;

public abstract class ComponentModel {

    private final String name;

    protected ComponentModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
