package com.ge.dspmicro.machinegateway.types;

/**
 * The quality of a {@link PDataValue}.
 */
public class PQuality {

    /**
     * The quality levels.
     */
    public enum QualityEnum {
        /** The value is good. */
        GOOD,
        /** The value is not to be trusted. */
        UNCERTAIN,
        /** The value is bad. */
        BAD
    }

    private final QualityEnum quality;

    /**
     * @param quality the quality level
     */
    public PQuality(QualityEnum quality) {
        this.quality = quality;
    }

    /**
     * @return the quality level
     */
    public QualityEnum getQuality() {
        return this.quality;
    }

    @Override
    public String toString() {
        return this.quality.name();
    }

    /**
     * Reads a quality back from its {@link #toString()} form.
     *
     * @param quality the text
     * @return the quality
     */
    public static PQuality getPQuality(String quality) {
        return new PQuality(QualityEnum.valueOf(quality.trim().toUpperCase()));
    }
}
