package com.ge.dspmicro.machinegateway.types;

import java.math.BigDecimal;

/**
 * The data type of a value: the Java type of a {@link PDataValue}'s raw value, and the type a Modbus register is
 * decoded to.
 */
public enum PDataType {
    /** java.lang.Boolean */
    BOOLEAN,
    /** java.lang.Short, 16 bits */
    SHORT,
    /** java.lang.Integer, 32 bits */
    INTEGER,
    /** java.lang.Long, 64 bits */
    LONG,
    /** java.lang.Float, 32 bits */
    FLOAT,
    /** java.lang.Double, 64 bits */
    DOUBLE,
    /** java.math.BigDecimal */
    DECIMAL,
    /** java.lang.String */
    STRING;

    /**
     * @param value a raw value
     * @return its data type; a type not listed is taken as text
     */
    public static PDataType typeOf(Object value) {
        if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Short) {
            return SHORT;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Float) {
            return FLOAT;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof BigDecimal) {
            return DECIMAL;
        }
        return STRING;
    }

    /**
     * Rebuilds a raw value from its text and the name of its data type.
     *
     * @param text the value's text, may be null
     * @param typeName the name of the data type; null gives the text itself
     * @return the value in the Java type of its data type
     */
    public static Object valueOf(String text, String typeName) {
        if (text == null || typeName == null) {
            return text;
        }
        switch (valueOf(typeName.trim().toUpperCase())) {
            case BOOLEAN:
                return Boolean.valueOf(text);
            case SHORT:
                return Short.valueOf(text);
            case INTEGER:
                return Integer.valueOf(text);
            case LONG:
                return Long.valueOf(text);
            case FLOAT:
                return Float.valueOf(text);
            case DOUBLE:
                return Double.valueOf(text);
            case DECIMAL:
                return new BigDecimal(text);
            default:
                return text;
        }
    }
}
