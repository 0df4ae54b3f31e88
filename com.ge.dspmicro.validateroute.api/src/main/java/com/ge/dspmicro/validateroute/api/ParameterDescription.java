/*
 * A plain serializable holder for one ping parameter: its name, text, expected Java type and
 * whether it is required. All four are set once in the constructor and only read afterwards.
 */
package com.ge.dspmicro.validateroute.api;

import java.io.Serializable;

/**
 * Describes one property that a route expects in the params of its ping message.
 */
public class ParameterDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * The class that the value under this name in the params map is expected to have.
     */
    private Class<?> type;
    private boolean required;

    public ParameterDescription(String name, String description, Class<?> type, boolean required) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }
}
