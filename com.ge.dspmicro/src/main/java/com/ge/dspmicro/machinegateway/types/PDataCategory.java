package com.ge.dspmicro.machinegateway.types;

/**
 * The category of a {@link PDataValue}.
 */
public enum PDataCategory {
    /** A value read from a machine. */
    REAL;

    /**
     * Reads a category back from its name.
     *
     * @param category the name
     * @return the category
     */
    public static PDataCategory getDataCategory(String category) {
        return valueOf(category.trim().toUpperCase());
    }
}
