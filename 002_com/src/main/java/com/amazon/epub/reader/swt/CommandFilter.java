package com.amazon.epub.reader.swt;

/**
 * A view that says which command ids (keys and requests) it handles while it is shown.
 */
public interface CommandFilter {
    /**
     * True when this view handles the command while shown.
     */
    boolean acceptsCommand(int command);
}
