package com.amazon.dalvilix.common.reader.types;

/**
 * List of all Book formats that needs to be supported by Reader.
 * To add a new format, create an enum in this class.
 */
public enum BookFormat {
    /**
     * toString() returns the short label, such as "KF8", not the constant name.
     */
    MOBI_8("KF8"),
    MOBI_7("Mobi"),
    TOPAZ("Topaz");

    private String label;
    
    /**
     * Callers that need the constant name should use name(), because this is overridden.
     */
    @Override public String toString() {
        return label;
    }
    
    private BookFormat(String label) {
        this.label = label;
    }
}
