/*
 * Lists orientations, each with a label and a numeric code; toString returns the label instead of
 * the constant name.
 */
package com.amazon.dalvilix.common.reader.types;

public enum Orientation {
    UNDEFINED("NONE", 0),
    LANDSCAPE("LANDSACPE", 1),
    PORTRAIT("PORTRAIT", 2);
    
    private final String label;
    private final Integer code;
    
    private Orientation(String label, Integer code) {
        this.label = label;
        this.code = code;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
