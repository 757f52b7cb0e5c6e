/*
 * Lists the supported book formats, each with a display label that toString returns, so MOBI_8
 * prints as "KF8".
 */
package com.amazon.dalvilix.common.reader.enums;

import java.io.Serializable;

public enum BookFormat implements Serializable
{
    MOBI_8("KF8"),MOBI_7("Mobi"),TOPAZ("Topaz");

    public String toString() {
        return this.label;
    }

    private String label;

    private BookFormat(String label) {
        this.label = label;
    }
}
