/*
 * Screen orientation with a display label and an integer value; UNDEFINED prints as "NONE", not
 * its constant name.
 */
package com.amazon.dalvilix.common.reader.types;

public enum Orientation {

    UNDEFINED("NONE", 0), LANDSCAPE("LANDSCAPE", 1), PORTRAIT("PORTRAIT", 2);

    private final String label;
    private final Integer value;

    Orientation(String label, Integer value) {
       this.label = label;
       this.value = value;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
