/*
 * Orientation values whose toString returns the stored label, which for UNDEFINED is "NONE" rather
 * than the constant name.
 */
package com.amazon.dalvilix.common.reader.enums;

public enum Orientation
{
    UNDEFINED("NONE", 0),
    LANDSCAPE("LANDSACPE", 1),
    PORTRAIT("PORTRAIT", 2);

    private final String label;
    private final Integer code;

    private Orientation(String label, Integer code) {
        this.label = label;
        this.code = code;
    }

    public String toString() {
        return this.label;
    }
}
