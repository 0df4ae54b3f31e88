package com.ge.dspmicro.modelregistry.api.types;

/**
 * Quality of a data value.
 */
public enum StatusCode {
    /**
     * Good quality
     */
    GOOD,

    /**
     * Bad quality
     */
    BAD,

    /**
     * Uncertain quality
     */
    UNCERTAIN,



}
