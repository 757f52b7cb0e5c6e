/*
 * A text segment built like any other, whose string form is always empty.
 */
package com.dalvilix.layout;

import com.dalvilix.search.LayoutBox;
import com.dalvilix.search.TextBuffer;

public class EmptyWordElement extends TextSegment {

    public EmptyWordElement(TextBuffer entityData, LayoutBox parms, int bookPosition) {
        super(entityData, parms, bookPosition);
    }

    @Override
    public String toString() {
        return "";
    }
}
