package com.amazon.dalvilix.common.reader.types;

import java.io.Serializable;

/**
 * Identifies the encoding format of the book content.
 */
public enum ContentFormat implements Serializable {
    /**
     * toString returns the display label, not the constant name; MOBI_8 prints as "KF8".
     */
    MOBI_8("KF8"), MOBI_7("Mobi"), TOPAZ("Topaz");

    private String label;

    @Override
    public String toString() {
        return this.label;
    }

    ContentFormat(String label) {
        this.label = label;
    }
}
