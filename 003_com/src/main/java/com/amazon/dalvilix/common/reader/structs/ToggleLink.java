/*
 * A Link2 subtype tagged TOGGLABLE that carries a text label instead of a target.
 */
package com.amazon.dalvilix.common.reader.structs;

public class ToggleLink extends Link2 {

    private String label;

    public ToggleLink(String label) {
        this.type = LinkType.TOGGLABLE;
        this.label = label;
    }
}
